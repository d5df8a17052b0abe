/*
 * Draws text into a GL ES 2.0 scene from a glyph atlas. load measures each printable ASCII glyph
 * plus one fallback '?' with an Android Paint and paints them white into a power-of-two bitmap
 * grid. It uploads that bitmap as a texture and keeps each glyph's advance width and atlas cell in
 * texture coordinates. begin copies the view-projection matrix and binds the program, texture,
 * colour and attributes; drawC then builds two triangles per character from those cells and draws
 * them in one call, and end unbinds. Scale and colour are shared state read by later calls, and
 * the colour reaches the shader only in begin.
 */
package com.mivoro.opengl.program;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.drawer.Object3DImpl;

/**
 * Text in the 3D scene: {@link #load} renders the printable ASCII glyphs of a font asset into a texture,
 * {@link #drawC} draws a string centred on a point as one textured quad per character.
 * Runs on the GL thread; drawC goes between {@link #begin} and {@link #end}.
 */
public class GLText {

    private static final char CHAR_START = 32;
    private static final char CHAR_END = 126;
    /**
     * Index 95 holds the '?' used for any char outside 32..126, so every table has 96 entries.
     */
    private static final int CHAR_UNKNOWN = CHAR_END - CHAR_START + 1;   // drawn as '?'
    private static final int CHAR_CNT = CHAR_UNKNOWN + 1;

    private static final String VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n" +
            "attribute vec4 a_Position;\n" +
            "attribute vec2 a_TexCoord;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  v_TexCoord = a_TexCoord;\n" +
            "  gl_Position = u_MVPMatrix * a_Position;\n" +
            "}";
    /**
     * Glyphs are painted white on transparent, so only the texture's alpha is used: the text takes
     * u_Color's RGB, and its alpha is u_Color.a times the glyph coverage.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D u_Texture;\n" +
            "uniform vec4 u_Color;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(u_Color.rgb, u_Color.a * texture2D(u_Texture, v_TexCoord).a);\n" +
            "}";

    private final AssetManager assets;
    private int program;
    private int textureId;

    /**
     * Advance widths in pixels at the loaded size, indexed by charIndex; drawC multiplies them by
     * scaleX.
     */
    private final float[] charWidths = new float[CHAR_CNT];
    private final float[][] charRegions = new float[CHAR_CNT][];   // u0, v0, u1, v1 of each glyph cell
    private float fontHeight;
    /**
     * Cell size in atlas pixels: the widest glyph plus padding on both sides, and the font height
     * plus padding above and below.
     */
    private int cellWidth, cellHeight;
    private int padX, padY;

    private float scaleX = 1.0f, scaleY = 1.0f;
    private final float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    private final float[] vpMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private FloatBuffer positions;
    private FloatBuffer texCoords;
    private int positionHandle, texCoordHandle;

    public GLText(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Needs a current GL context, as it creates the texture and the shader program; size is the
     * Paint text size in pixels, and padX/padY are the empty margin around each glyph in its cell.
     */
    public void load(String file, int size, int padX, int padY) {
        this.padX = padX;
        this.padY = padY;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(0xffffffff);
        paint.setTypeface(Typeface.createFromAsset(assets, file));

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height from the top to the bottom of the font's extent, rounded up; the descent is
        // used below to place the baseline that far above the bottom of the font area.
        fontHeight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
        float fontDescent = (float) Math.ceil(Math.abs(fm.descent));

        char[] glyph = new char[1];
        float[] width = new float[1];
        float maxWidth = 0;
        for (int i = 0; i < CHAR_CNT; i++) {
            glyph[0] = i == CHAR_UNKNOWN ? '?' : (char) (CHAR_START + i);
            paint.getTextWidths(glyph, 0, 1, width);
            charWidths[i] = width[0];
            maxWidth = Math.max(maxWidth, width[0]);
        }
        cellWidth = (int) Math.ceil(maxWidth) + 2 * padX;
        cellHeight = (int) fontHeight + 2 * padY;

        int textureSize = 64;
        // Doubles the square texture until whole cells fit all 96 glyphs. Example: with cellWidth
        // 20 and cellHeight 40, 64 gives 3×1, 128 gives 6×3, 256 gives 12×6 = 72, and 512 gives
        // 25×12 = 300 ≥ 96, so the texture is 512 with 25 columns.
        while ((textureSize / cellWidth) * (textureSize / cellHeight) < CHAR_CNT) {
            textureSize *= 2;
        }
        int columns = textureSize / cellWidth;

        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < CHAR_CNT; i++) {
            glyph[0] = i == CHAR_UNKNOWN ? '?' : (char) (CHAR_START + i);
            // Cells fill row by row; with 25 columns and 20×40 cells, glyph 30 sits at x = 5·20 =
            // 100, y = 1·40 = 40.
            int x = (i % columns) * cellWidth;
            int y = (i / columns) * cellHeight;
            // drawText places text by its baseline, so the glyph starts padX into the cell and its
            // baseline sits fontDescent above the bottom of the unpadded font area.
            canvas.drawText(glyph, 0, 1, x + padX, y + padY + fontHeight - fontDescent, paint);
            // The stored region is the whole padded cell, so the quads in drawC are padded the
            // same way to keep each glyph's size and place.
            charRegions[i] = new float[]{(float) x / textureSize, (float) y / textureSize,
                    (float) (x + cellWidth) / textureSize, (float) (y + cellHeight) / textureSize};
        }

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering with no mipmap levels uploaded; clamping keeps samples at the atlas
        // border from wrapping to the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D copies the pixels into the GL texture, so the bitmap can be freed right
        // after.
        bitmap.recycle();

        // The program handle is taken from an Object3DImpl built with these two shaders and
        // attribute names; begin binds it.
        program = new Object3DImpl("GLText", VERTEX_SHADER, FRAGMENT_SHADER, "a_Position", "a_TexCoord").mProgram;
    }

    /**
     * One factor for both axes; drawC reads it for advances and quad sizes, so it must be set
     * before drawC.
     */
    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    /**
     * Copies the first four values; they take effect at the next begin, which uploads u_Color.
     */
    public void setColor(float[] rgba) {
        System.arraycopy(rgba, 0, color, 0, 4);
    }

    /**
     * Copies the matrix, so later changes by the caller don't move text until the next begin;
     * colour and texture unit 0 are set here once for every drawC until end.
     */
    public void begin(float[] vpMatrix) {
        System.arraycopy(vpMatrix, 0, this.vpMatrix, 0, 16);

        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "u_Color"), 1, color, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);

        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoord");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
    }

    // draws the text centred on (x, y, z), turned by the given angles in degrees
    public void drawC(String text, float x, float y, float z, float angleDegX, float angleDegY, float angleDegZ) {
        // An empty string gives count 0, and the draw call then draws nothing.
        int count = text.length();

        float textWidth = 0;
        for (int i = 0; i < count; i++) {
            // Total advance at the current scale; chars outside 32..126 count with the '?' width.
            textWidth += charWidths[charIndex(text.charAt(i))] * scaleX;
        }

        // Order matters: the text is moved to (x, y, z) and turned about X, then Y, then Z, while
        // the last translate first puts the text's centre on the origin. Example: advances 10 and
        // 12 at scale 1 give textWidth 22, so the string starts 11 units left of the point.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, z);
        Matrix.rotateM(modelMatrix, 0, angleDegX, 1, 0, 0);
        Matrix.rotateM(modelMatrix, 0, angleDegY, 0, 1, 0);
        Matrix.rotateM(modelMatrix, 0, angleDegZ, 0, 0, 1);
        Matrix.translateM(modelMatrix, 0, -textWidth / 2, -fontHeight * scaleY / 2, 0);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);

        // The buffers only grow: 18 floats (6 vertices × xyz) and 12 texture floats (6 × uv) per
        // char, reused while the capacity fits.
        if (positions == null || positions.capacity() < count * 18) {
            positions = ByteBuffer.allocateDirect(count * 18 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoords = ByteBuffer.allocateDirect(count * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        positions.clear();
        texCoords.clear();

        float left = 0;
        // Each quad covers the full padded cell, from padY below y = 0 up one cell height, and
        // from padX left of the pen position, so neighbouring quads overlap in their padding.
        float bottom = -padY * scaleY;
        float top = bottom + cellHeight * scaleY;
        for (int i = 0; i < count; i++) {
            int c = charIndex(text.charAt(i));
            float x0 = left - padX * scaleX;
            float x1 = x0 + cellWidth * scaleX;
            float[] r = charRegions[c];
            // Two triangles, bottom-left/bottom-right/top-right and
            // bottom-left/top-right/top-left, all at z = 0.
            positions.put(new float[]{x0, bottom, 0, x1, bottom, 0, x1, top, 0, x0, bottom, 0, x1, top, 0, x0, top, 0});
            // Bitmap rows run downward, so the quad's bottom takes v1 (r[3]) and its top takes v0
            // (r[1]).
            texCoords.put(new float[]{r[0], r[3], r[2], r[3], r[2], r[1], r[0], r[3], r[2], r[1], r[0], r[1]});
            // The pen moves by the glyph's advance, not by the cell width.
            left += charWidths[c] * scaleX;
        }
        // Rewinds to the start, since the puts left the position at the end and
        // glVertexAttribPointer reads from the buffer's position.
        positions.position(0);
        texCoords.position(0);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // Six vertices per character, drawn as separate triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count * 6);
    }

    public void end() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Maps a char to its table index: 'A' (65) gives 33, and anything outside 32..126 gives 95,
     * the '?' entry.
     */
    private static int charIndex(char c) {
        return c >= CHAR_START && c <= CHAR_END ? c - CHAR_START : CHAR_UNKNOWN;
    }
}
