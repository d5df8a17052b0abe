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
 * Reads a Wavefront .obj file (v, vn and f lines; faces fanned into triangles) into one
 * non-indexed GL_TRIANGLES object.
 */
public class WavefrontLoaderTask extends LoaderTask {

    public WavefrontLoaderTask(Activity parent, Uri uri, Callback callback) {
        super(parent, uri, callback);
    }

    @Override
    protected List<Object3DData> build() throws IOException {
        List<float[]> vertices = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<int[]> corners = new ArrayList<>();   // {vertex index, normal index or -1}, three per triangle

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(ContentUtils.getInputStream(uri), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v":
                        vertices.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                        break;
                    case "vn":
                        normals.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                        break;
                    case "f":
                        if (parts.length < 4) {
                            throw new IOException("Face with less than 3 vertices in " + uri + ": " + line);
                        }
                        int[][] face = new int[parts.length - 1][];
                        for (int i = 0; i < face.length; i++) {
                            face[i] = corner(parts[i + 1], vertices.size(), normals.size());
                        }
                        for (int i = 1; i < face.length - 1; i++) {
                            corners.add(face[0]);
                            corners.add(face[i]);
                            corners.add(face[i + 1]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (corners.isEmpty()) {
            throw new IOException("No faces in " + uri);
        }

        FloatBuffer vertexBuffer = floatBuffer(corners.size() * 3);
        FloatBuffer normalBuffer = floatBuffer(corners.size() * 3);
        boolean allNormals = true;
        for (int[] c : corners) {
            vertexBuffer.put(vertices.get(c[0]));
            if (c[1] >= 0) {
                normalBuffer.put(normals.get(c[1]));
            } else {
                allNormals = false;
            }
        }
        vertexBuffer.position(0);
        normalBuffer.position(0);

        Object3DData data = new Object3DData(vertexBuffer);
        if (allNormals) {
            data.setVertexNormalsArrayBuffer(normalBuffer);
        }
        data.setId(uri.getLastPathSegment());
        data.setDrawMode(GLES20.GL_TRIANGLES);
        data.setFaces(new WavefrontLoader.Faces(corners.size() / 3));

        List<Object3DData> list = new ArrayList<>();
        list.add(data);
        return list;
    }

    // "v", "v/t", "v//n" or "v/t/n"; indices count from 1, negative ones from the end
    private static int[] corner(String token, int vertexCount, int normalCount) throws IOException {
        String[] refs = token.split("/");
        int vertex = index(refs[0], vertexCount);
        int normal = refs.length > 2 && !refs[2].isEmpty() ? index(refs[2], normalCount) : -1;
        return new int[]{vertex, normal};
    }

    private static int index(String ref, int count) throws IOException {
        int i = Integer.parseInt(ref);
        int index = i < 0 ? count + i : i - 1;
        if (index < 0 || index >= count) {
            throw new IOException("Index " + ref + " out of range 1.." + count);
        }
        return index;
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
