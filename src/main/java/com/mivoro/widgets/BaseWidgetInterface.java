/*
 * Supplies shared helpers for scene widgets: packing Java arrays into direct native-order NIO
 * buffers for the GL layer, building a textured square sprite, and loading a model asset
 * asynchronously by its file extension. Loaded results are delivered on the UI thread to both the
 * caller and the SceneLoader. Subclasses override the empty per-frame and settings hooks.
 */
package com.mivoro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;

import com.mivoro.opengl.SceneLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.LoaderTask;
import org.andresoviedo.android_3d_model_engine.services.collada.ColladaLoaderTask;
import org.andresoviedo.android_3d_model_engine.services.stl.STLLoaderTask;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoaderTask;
import org.andresoviedo.util.android.ContentUtils;
import org.andresoviedo.util.android.GLUtil;

public class BaseWidgetInterface implements WidgetInterface {
	/**
	 * Called on the UI thread with the loaded objects, and only when the loader produced at least
	 * one.
	 */
	public interface LoadCallback {
		void onLoadComplete(List<Object3DData> dataList);
	}


	public FloatBuffer	m_vertexBuffer = null;
	public FloatBuffer	m_normalBuffer = null;

    public static FloatBuffer makeFloatBuffer(float[] arr) {
        return makeFloatBuffer(arr, arr.length);
    }

    public static FloatBuffer makeFloatBuffer(float[] arr, int size) {
        // A size of 0 falls back to the array length. The buffer takes four bytes per float in
        // native byte order, as OpenGL expects. A size smaller than the array makes put throw
        // BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocateDirect((size==0?arr.length:size) * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        // Rewinds so readers start at the first float; after put the position would sit at the
        // end.
        fb.position(0);
        return fb;
    }

	/**
	 * Same packing as makeFloatBuffer, for ints, sized exactly to the array.
	 */
	public IntBuffer makeIntBuffer(int[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer fb = bb.asIntBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}


    /**
     * Default half-size of 1 gives a 2x2 square.
     */
    public Object3DData createSprite(Context context, int drawable) {
        return createSprite(context,drawable,1.0f);
    }

    public Object3DData createSprite(Context context, int drawable, float s) {
        // Two triangles cover a square from -s to s in x and y at z 0, in the order top-left,
        // bottom-left, top-right, then bottom-left, bottom-right, top-right.
        float vertices[] = {
                -s, s, 0.0f,
                -s, -s, 0.0f,
                s, s, 0.0f,
                -s,-s, 0.0f,
                s, -s, 0.0f,
                s, s, 0.0f };
        // V runs downward (0 at the top), matching bitmap row order, so the image is not drawn
        // upside down.
        float texture[] = {

                // Mapping coordinates for the vertices
                0.0f, 0.0f, // top left (V2)
                0.0f, 1.0f, // bottom left (V1)
                1.0f, 0.0f, // top right (V4)

                0.0f, 1.0f, // bottom left (V1)
                1.0f, 1.0f, // bottom right (V3)
                1.0f, 0.0f // top right (V4)
        };

        FloatBuffer vBuffer = makeFloatBuffer(vertices);
        FloatBuffer tBuffer = makeFloatBuffer(texture);
        Bitmap bitmap1 = GLUtil.loadBitmap(context, drawable);

        Object3DData obj = new Object3DData(vBuffer, tBuffer.asReadOnlyBuffer(),bitmap1);
        obj.setDrawMode(GLES20.GL_TRIANGLES);
        // Ids derive only from the resource number, so two sprites from the same drawable share an
        // id.
        obj.setId(String.format("Sprite_%d",drawable));
        obj.setFaces(new WavefrontLoader.Faces(0));

        return obj;
    }

    /**
     * Picks a loader from the lower-cased extension (.obj, .stl, .dae). The three checks exclude
     * each other, and any other extension starts no task and never invokes callback. onStart binds
     * the activity to ContentUtils for the loading thread, and both completion paths clear that
     * binding.
     */
    public void load(SceneLoader parent, String model, final LoadCallback callback) {
		final SceneLoader sceneLoader = parent;

        Uri uri = Uri.parse("assets://assets/" + model);

        final boolean wavefrontLoader = uri.toString().toLowerCase().endsWith(".obj");
        final boolean stlLoader = uri.toString().toLowerCase().endsWith(".stl");
        final boolean colladaLoader = uri.toString().toLowerCase().endsWith(".dae");

            // content loader
        if (wavefrontLoader) {
            new WavefrontLoaderTask(sceneLoader.getActivity(), uri, new LoaderTask.Callback() {
                @Override
                public void onLoadComplete(List<Object3DData> list) {

                    // hand the results over on the main thread
                    sceneLoader.getActivity().runOnUiThread(() -> {
                        // The callback fires only for a non-empty list, but addObjects receives
                        // the list either way.
                        if (!list.isEmpty()) {
                            callback.onLoadComplete(list);
                        }
                        sceneLoader.addObjects(list);
                        Log.i("BaseWidgetInterface",String.format("List Size %d",list.size()));
                    });

                    // Runs right after posting, on the task's thread, possibly before the UI
                    // runnable executes. It undoes the binding made in onStart.
                    ContentUtils.setThreadActivity(null);
                }

                @Override
                public void onLoadError(Exception ex) {
                    // Failures are only logged, and callback is never invoked, so the caller gets
                    // no completion signal.
                    Log.i("BaseWidgetInterface", ex.getMessage(), ex);
                    ContentUtils.setThreadActivity(null);
                }

                @Override
                public void onStart() {
                    ContentUtils.setThreadActivity(sceneLoader.getActivity());
                    Log.i("BaseWidgetInterface", "onStart");
                }
            }).execute();
        }

        // Same callback shape as the Wavefront branch, with an STL task.
        if (stlLoader) {
            new STLLoaderTask(sceneLoader.getActivity(), uri, new LoaderTask.Callback() {
                @Override
                public void onLoadComplete(List <Object3DData> list) {

                    // hand the results over on the main thread
                    sceneLoader.getActivity().runOnUiThread(() -> {
                        if (!list.isEmpty()) {
                            callback.onLoadComplete(list);
                        }
                        sceneLoader.addObjects(list);
                        Log.i("BaseWidgetInterface",String.format("List Size %d",list.size()));
                    });

                    ContentUtils.setThreadActivity(null);

                }

                @Override
                public void onLoadError(Exception ex) {
                    Log.i("BaseWidgetInterface", ex.getMessage(), ex);
                    ContentUtils.setThreadActivity(null);
                }

                @Override
                public void onStart() {
                    ContentUtils.setThreadActivity(sceneLoader.getActivity());
                    Log.i("BaseWidgetInterface","onStart");
                }
            } ).execute();
        }

        // Same again for Collada files.
        if (colladaLoader) {
            new ColladaLoaderTask(sceneLoader.getActivity(), uri, new LoaderTask.Callback() {
                @Override
                public void onLoadComplete(List<Object3DData> list) {
                    // hand the results over on the main thread
                    sceneLoader.getActivity().runOnUiThread(() -> {
                        if (!list.isEmpty()) {
                            callback.onLoadComplete(list);
                        }
                        sceneLoader.addObjects(list);
                        Log.i("BaseWidgetInterface",String.format("List Size %d",list.size()));
                    });

                    ContentUtils.setThreadActivity(null);
                }

                @Override
                public void onLoadError(Exception ex) {
                    Log.i("BaseWidgetInterface", ex.getMessage(), ex);
                    ContentUtils.setThreadActivity(null);
                }

                @Override
                public void onStart() {
                    ContentUtils.setThreadActivity(sceneLoader.getActivity());
                    Log.i("BaseWidgetInterface","onStart");
                }
            } ).execute();
        }
    }


	/**
	 * Empty hooks that subclasses override as needed.
	 */
	public void onPreDrawFrame (long deltaMs){}
	public void onPostDrawFrame (long deltaMs){}
	public void applySettings(int MainColor, boolean debug, boolean haptic){}

}
