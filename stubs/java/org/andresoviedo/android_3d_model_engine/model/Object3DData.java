// Stand-in for org.andresoviedo's android-3D-model-engine (model.Object3DData), written from its callers.
package org.andresoviedo.android_3d_model_engine.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.drawer.Object3DImpl;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

/**
 * One drawable object: a non-indexed vertex array with its draw mode, colour and placement.
 * Model matrix = translate(globalPosition) * rotateX * rotateY * rotateZ * translate(position) * scale,
 * so an object turns around its global position and position is an offset inside the rotated frame.
 */
public class Object3DData {

    public interface OnClickListener {
        void onClickListener(Object3DData obj, float[] hitPoint);
    }

    private String id;
    private FloatBuffer vertexArrayBuffer;
    private FloatBuffer textureCoordsArrayBuffer;
    private Bitmap textureBitmap;
    private int drawMode = GLES20.GL_POINTS;
    private WavefrontLoader.Faces faces;
    private final float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    private final float[] globalPosition = new float[3];
    private final float[] position = new float[3];
    private final float[] rotation = new float[3];
    private final float[] scale = {1.0f, 1.0f, 1.0f};
    private float lineWidth = 1.0f;
    private float pointSize = 1.0f;
    private volatile boolean visible = true;
    private volatile boolean clickable = true;
    private OnClickListener onClickListener;
    private Object3DImpl drawer;
    private float[] boundingBox;

    public Object3DData(FloatBuffer vertexArrayBuffer) {
        this.vertexArrayBuffer = vertexArrayBuffer;
    }

    public Object3DData(FloatBuffer vertexArrayBuffer, FloatBuffer textureCoordsArrayBuffer, Bitmap textureBitmap) {
        this.vertexArrayBuffer = vertexArrayBuffer;
        this.textureCoordsArrayBuffer = textureCoordsArrayBuffer;
        this.textureBitmap = textureBitmap;
    }

    public void setId(String id) { this.id = id; }

    public FloatBuffer getVertexArrayBuffer() { return vertexArrayBuffer; }
    public void setVertexArrayBuffer(FloatBuffer vertexArrayBuffer) {
        this.vertexArrayBuffer = vertexArrayBuffer;
        this.boundingBox = null;
    }

    public FloatBuffer getTextureCoordsArrayBuffer() { return textureCoordsArrayBuffer; }
    public Bitmap getTextureBitmap() { return textureBitmap; }

    public int getDrawMode() { return drawMode; }
    public void setDrawMode(int drawMode) { this.drawMode = drawMode; }

    public void setFaces(WavefrontLoader.Faces faces) { this.faces = faces; }

    public float[] getColor() { return color; }
    public void setColor(float[] rgba) { System.arraycopy(rgba, 0, color, 0, 4); }
    public void setColor(float r, float g, float b, float a) {
        color[0] = r; color[1] = g; color[2] = b; color[3] = a;
    }

    public void setGlobalPosition(float x, float y, float z) {
        globalPosition[0] = x; globalPosition[1] = y; globalPosition[2] = z;
    }

    public void setPosition(float x, float y, float z) {
        position[0] = x; position[1] = y; position[2] = z;
    }

    public float[] getRotation() { return rotation; }
    public float getRotationY() { return rotation[1]; }
    public void setRotation(float[] xyz) { System.arraycopy(xyz, 0, rotation, 0, 3); }
    public void setRotation(float x, float y, float z) {
        rotation[0] = x; rotation[1] = y; rotation[2] = z;
    }
    public void setRotationX(float x) { rotation[0] = x; }
    public void setRotationY(float y) { rotation[1] = y; }
    public void setRotationZ(float z) { rotation[2] = z; }

    public float[] getScale() { return scale; }
    public void setScale(float[] xyz) { System.arraycopy(xyz, 0, scale, 0, 3); }
    public void setScale(float x, float y, float z) {
        scale[0] = x; scale[1] = y; scale[2] = z;
    }

    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    public float getPointSize() { return pointSize; }
    public void setPointSize(float pointSize) { this.pointSize = pointSize; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public OnClickListener getOnClickListener() { return onClickListener; }
    public void setOnClickListener(OnClickListener onClickListener) { this.onClickListener = onClickListener; }

    public Object3DImpl getDrawer() { return drawer; }
    public void setDrawer(Object3DImpl drawer) { this.drawer = drawer; }

    public float[] getModelMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, globalPosition[0], globalPosition[1], globalPosition[2]);
        Matrix.rotateM(m, 0, rotation[0], 1, 0, 0);
        Matrix.rotateM(m, 0, rotation[1], 0, 1, 0);
        Matrix.rotateM(m, 0, rotation[2], 0, 0, 1);
        Matrix.translateM(m, 0, position[0], position[1], position[2]);
        Matrix.scaleM(m, 0, scale[0], scale[1], scale[2]);
        return m;
    }

    /** Bounding box of the vertex array in model coordinates: {minX, minY, minZ, maxX, maxY, maxZ}, null if empty. */
    public float[] getBoundingBox() {
        FloatBuffer vertices = vertexArrayBuffer;
        if (boundingBox == null && vertices != null && vertices.limit() >= 3) {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int i = 0; i + 2 < vertices.limit(); i += 3) {
                for (int j = 0; j < 3; j++) {
                    float v = vertices.get(i + j);
                    box[j] = Math.min(box[j], v);
                    box[j + 3] = Math.max(box[j + 3], v);
                }
            }
            boundingBox = box;
        }
        return boundingBox;
    }
}
