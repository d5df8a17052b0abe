// Stand-in for org.andresoviedo's android-3D-model-engine (drawer.Object3DImpl), written from its callers.
package org.andresoviedo.android_3d_model_engine.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * A GLES 2.0 program that draws an {@link Object3DData}. The shaders see the uniform u_MVPMatrix and the
 * attribute a_Position; when they declare them, also u_Color (if {@link #supportsColors()}), u_PointSize,
 * and for textured objects a_TexCoord, u_Texture and u_Textured.
 */
public class Object3DImpl {

    private final String id;
    public int mProgram;

    // textures uploaded by this program's GL context, one per bitmap
    private final Map<Bitmap, Integer> textures = new WeakHashMap<>();

    public Object3DImpl(String id, String vertexShaderCode, String fragmentShaderCode, String... attribs) {
        this.id = id;
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        for (int i = 0; i < attribs.length; i++) {
            GLES20.glBindAttribLocation(mProgram, i, attribs[i]);
        }
        GLES20.glLinkProgram(mProgram);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(mProgram);
            GLES20.glDeleteProgram(mProgram);
            throw new RuntimeException("Could not link program " + id + ": " + log);
        }
    }

    private int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader of " + id + ": " + log);
        }
        return shader;
    }

    public boolean supportsColors() {
        return true;
    }

    public void draw(Object3DData obj, float[] mvpMatrix) {
        FloatBuffer vertices = obj.getVertexArrayBuffer();
        if (vertices == null) return;

        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "u_MVPMatrix"), 1, false, mvpMatrix, 0);
        if (supportsColors()) {
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(mProgram, "u_Color"), 1, obj.getColor(), 0);
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "u_PointSize"), obj.getPointSize());

        int position = GLES20.glGetAttribLocation(mProgram, "a_Position");
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);

        int texCoord = -1;
        FloatBuffer texCoords = obj.getTextureCoordsArrayBuffer();
        Bitmap bitmap = obj.getTextureBitmap();
        if (texCoords != null && bitmap != null) {
            texCoord = GLES20.glGetAttribLocation(mProgram, "a_TexCoord");
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "u_Textured"), texCoord >= 0 ? 1.0f : 0.0f);
        if (texCoord >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureOf(bitmap));
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "u_Texture"), 0);
            texCoords.position(0);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        }

        GLES20.glLineWidth(obj.getLineWidth());
        GLES20.glDrawArrays(obj.getDrawMode(), 0, vertices.limit() / 3);

        GLES20.glDisableVertexAttribArray(position);
        if (texCoord >= 0) {
            GLES20.glDisableVertexAttribArray(texCoord);
        }
    }

    private int textureOf(Bitmap bitmap) {
        Integer texture = textures.get(bitmap);
        if (texture == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            texture = ids[0];
            textures.put(bitmap, texture);
        }
        return texture;
    }
}
