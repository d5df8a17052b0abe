// Stand-in for org.andresoviedo's android-3D-model-engine (services.wavefront.WavefrontLoaderTask), written from its callers.
package org.andresoviedo.android_3d_model_engine.services.wavefront;

import android.app.Activity;
import android.net.Uri;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.LoaderTask;
import org.andresoviedo.util.android.ContentUtils;

/**
 * Reads a Wavefront .obj file (v and f lines; faces fanned into triangles) into one
 * non-indexed GL_TRIANGLES object.
 */
public class WavefrontLoaderTask extends LoaderTask {

    public WavefrontLoaderTask(Activity parent, Uri uri, Callback callback) {
        super(parent, uri, callback);
    }

    @Override
    protected List<Object3DData> build() throws IOException {
        List<float[]> vertices = new ArrayList<>();
        List<float[]> corners = new ArrayList<>();   // three per triangle

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(ContentUtils.getInputStream(uri), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v":
                        vertices.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                        break;
                    case "f":
                        for (int i = 2; i < parts.length - 1; i++) {
                            corners.add(vertices.get(index(parts[1])));
                            corners.add(vertices.get(index(parts[i])));
                            corners.add(vertices.get(index(parts[i + 1])));
                        }
                        break;
                    // Every other line is skipped, including vt, vn, mtllib and usemtl, so the
                    // object has no texture coordinates, normals or material colours, which the
                    // real loader reads.
                    default:
                        break;
                }
            }
        }

        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(corners.size() * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float[] c : corners) {
            vertexBuffer.put(c);
        }
        vertexBuffer.position(0);

        Object3DData data = new Object3DData(vertexBuffer);
        data.setId(uri.getLastPathSegment());
        data.setDrawMode(GLES20.GL_TRIANGLES);
        data.setFaces(new WavefrontLoader.Faces(corners.size() / 3));

        List<Object3DData> list = new ArrayList<>();
        list.add(data);
        return list;
    }

    // the vertex of "v", "v/t", "v//n" or "v/t/n"; indices count from 1
    private static int index(String token) {
        return Integer.parseInt(token.split("/")[0]) - 1;
    }
}
