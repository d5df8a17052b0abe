/*
 * Draws a live CPU-load dial in an OpenGL scene: one arc per CPU entry whose sweep follows that
 * entry's utilization, two outline circles, and a cloud of points counting active cores. Samples
 * come from CPUInfo's stats file when CPUInfo.canReadData() allows, otherwise from a prepared
 * binary with random jitter added. onPreDrawFrame drives the updates: about every 100 ms it
 * advances a 128-slot circular history, refreshes the stats, rebuilds the arcs and passes the
 * history to CPUAnimation. Clicking the outer ring steps through plot masks and toggles the
 * animation's graph. The geometry builders all write the inherited m_vertexBuffer, so each result
 * must be used right after it is filled, and stats replacement and ring rebuilding run under a
 * lock on the current mPrevStats.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;
import android.os.HardwarePropertiesManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DScene;
import com.jaldalor.cpuinformation.utils.Utils;
import com.jaldalor.cpuinformation.utils.cpuutils.CPUInfo;
import com.mivoro.opengl.SceneLoader;

import java.util.Random;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class CPUGraphWidget extends BaseWidgetInterface {
    /**
     * History length per CPU entry; mDataBuffer holds mCPUCores rows of this many samples, so
     * entry c, sample s sits at c * SAMPLES + s.
     */
    public static final int SAMPLES = 128;
    public int mCPUCores = 1;
    /**
     * Circular write slot in each history row, 0..SAMPLES-1, advanced before each new sample is
     * written.
     */
    public int mCurrentInsert = 0;
    public HardwarePropertiesManager mHWManager = null;
    public boolean mUseProcStat = true;
    public CPUInfo mCPUInfo = new CPUInfo();

    public float[] mDataBuffer = null;
    public Object3DData[] mCPURings = null;
    public Object3DData mOuterRing1 = null, mOuterRing2 = null, mCoreIndicator = null;

    public CPUAnimation mCPUAnimation = null;
    public CPUInfo.StatFile mPrevStats = null;
    public SceneLoader mParent = null;
    public float mOuterRadius = 1.2f;
    /**
     * Scene position shared by the rings, outline circles and indicator, each further offset by
     * CPUAnimation's fAdjX and fAdjY.
     */
    public float[] mGlobalPos = new float[]{-2.65f,-3f, 0};
    public int[] colors = null;
    /**
     * mLastTime accumulates frame time toward the 100 ms sampling tick; mBinaryCounter counts
     * ticks between binary reads.
     */
    public long mLastTime = 0, mBinaryCounter = 0;
    /**
     * Selects which mPlotMask entry is passed to CPUAnimation.setData; starts at mCPUCores - 1.
     */
    public int mPlotMaskIDX = 0;

    public int[] mPlotMask = null;
    /**
     * Group count the indicator was last built with; starting at 0 forces a rebuild on the first
     * tick.
     */
    public int mCoreIndicatorCount = 0;

    public void processRotate(float dx, float dy){}

    public CPUGraphWidget(SceneLoader parent){
        mParent = parent;
        mUseProcStat = CPUInfo.canReadData();

        if (mUseProcStat) {
            mPrevStats = CPUInfo.parseStatsFile();
        }
        else {
            mCPUInfo.prepBinary(mParent.getActivity().getApplicationContext());
            mPrevStats = mCPUInfo.parseBinary();
        }

        // An empty CPU list still yields one entry, so the arrays below are never zero length.
        mCPUCores = mPrevStats.getCpus().size() <= 0 ? 1 : mPrevStats.getCpus().size();
        mDataBuffer = new float[mCPUCores * SAMPLES];
        mCPURings = new Object3DData[mCPUCores];
        colors = new int[mCPUCores];
        mPlotMask = new int[mCPUCores];
        mPlotMaskIDX = mCPUCores - 1;

        for (int i = 0; i < (SAMPLES * mCPUCores); ++i) {
            mDataBuffer[i] = 0.0f;
        }

        // colors is still all zeros here because applySettings has not run yet, so this and the
        // outline and indicator built below start from color int 0.
        mCPUAnimation = new CPUAnimation(mParent, colors[0], mGlobalPos, mOuterRadius, 2.5f, mCPUCores);
        // A second reading right away gives the stats-file path a previous sample to compute
        // utilization against.
        getCPUStats();
        // getCPUStats has just replaced mPrevStats, so this lock is taken on the new object.
        synchronized (mPrevStats) {
            for (int i = 0; i < mCPUCores; ++i) {
                // Each entry's mask is its own bit; entry 0 is overwritten below with bits 0 to 3.
                mPlotMask[i] = 1 << i;
                generate(i);
                // Entry 0 gets a ring object but is never added to the scene; only entries 1 and
                // up are drawn.
                if (i > 0) {
                    mParent.addObject(mCPURings[i]);
                }
            }
            mPlotMask[0] = 0x0F;
        }

        // With the default mOuterRadius of 1.2 the outlines sit at radius 1.0 and 0.68.
        mOuterRing1 = createOuterRing(mOuterRadius - 0.2f, 36);
        mOuterRing2 = createOuterRing(mOuterRadius - 0.52f, 36);
        mParent.addObject(mOuterRing1);
        mParent.addObject(mOuterRing2);
        createCoreIndicator(mOuterRadius, mCPUCores);

        mOuterRing1.setClickable(true);
        mOuterRing1.setOnClickListener(new Object3DData.OnClickListener() {
            @Override
            public void onClickListener(Object3DData data, float[] ray) {
                // While the context menu is open a click only plays a sound and the mask stays
                // unchanged.
                if (((Dashboard3DScene) mParent.getGLView().getScene()).getContextMenu().isShowing()) {
                    Utils.playSound(mParent.getActivity(), R.raw.click, 60);
                    return;
                }

                synchronized (mPrevStats) {
                    // Advance the mask index, wrapping to 0 after mCPUCores - 1; with 5 entries it
                    // runs 4, 0, 1, 2, 3, 4, 0.
                    if (mPlotMaskIDX++ >= mCPUCores - 1) {
                        mPlotMaskIDX = 0;
                    }
                    // Reaching index 0 toggles the animation; if it was showing, the index jumps
                    // back to mCPUCores - 1 so the next click returns to 0.
                    if (mPlotMaskIDX == 0) {
                        if (mCPUAnimation.isShowing()) {
                            mPlotMaskIDX = mCPUCores - 1;
                        }
                        Utils.playSound(mParent.getActivity(), R.raw.r2d2_mini, 60);
                        mCPUAnimation.toggle();
                    } else {
                        Utils.playSound(mParent.getActivity(), R.raw.click, 60);
                    }
                }
                mCPUAnimation.recreateCenter(mPlotMaskIDX);
            }
        });

    }

    /**
     * Builds the core indicator as a GL_POINTS cloud of small point groups spread around a circle,
     * one group per counted core, at most 16.
     */
    private void createCoreIndicator(float radius, int centersNo) {
        float[] color = Utils.toFloatColor(colors[0]);
        float angle = 1.5707963f;
        float start = 1.5707963f;
        float yIncr = 0.07f;
        float xIncr;
        // Group count is the smallest of 16, centersNo and mCPUCores - 1; group r holds r + 1
        // points, so the total is triangular, e.g. 4 groups give 1 + 2 + 3 + 4 = 10 points.
        int rings = 16 <= centersNo ? 16 : centersNo;

        rings = (rings <= mCPUCores - 1) ? rings : mCPUCores - 1;
        int centersTotal = 0;
        for (int i = 0; i < rings; ++i) {
            centersTotal += (i + 1);
        }

        // Group anchors lie on a circle of radius 0.8, starting at the top (90 degrees) and spaced
        // by 360 / (mCPUCores - 1); with 5 entries that is 90 degrees apart.
        float angleIncr = 360.0f / (float) (mCPUCores-1);
        float[] vertices = new float[centersTotal * 3];
        int vIndex = 0;
        int xCount = 0, yCount = 0, yStart = 0;

        // points per row depend on the number of cores
        if (mCPUCores - 1 > 9) {
            yStart = 4;
        }
        else if (mCPUCores - 1 > 6) {
            yStart = 3;
        }
        else {
            yStart = 2;
        }

        // Shifts each group left so it straddles its anchor; with 2 per row the shift is 2 * 0.07
        // / 2.2 ≈ 0.064.
        xIncr = (yStart * yIncr) /2.2f;

        // The increment runs after ring++, resetting xCount and moving angle to the next anchor,
        // so group 0 uses the initial 90 degrees.
        for (int ring = 0; ring < rings; ++ring, xCount = 0, angle = (float) (ring * 0.017453292519943295 * angleIncr) + start) {
            for (int index = 0; index <= ring; ++index) {
                // Create the vertex, with the specified segment number.
                if (ring == 0) {
                    vertices[vIndex++] = -(float) (0.8f * Math.cos(angle));
                    vertices[vIndex++] = (float) (0.8f * Math.sin(angle));
                } else {
                    // Later groups form a grid with 0.07 spacing; with 2 per row, points 0 and 1
                    // sit 0.07 below the anchor and point 2 wraps up to the anchor's own height.
                    vertices[vIndex++] = -(float) (0.8f * Math.cos(angle)) + ((xCount * yIncr) - xIncr);   // x
                    vertices[vIndex++] = ((float) (0.8f * Math.sin(angle)) + (yCount * yIncr)) - yIncr;
                }
                vertices[vIndex++] = 0.0f;

                if (xCount++ >= (yStart - 1)) {
                    ++yCount;
                    xCount = 0;
                }
            }

            yCount = 0;
        }

        // The first call creates the object and adds it to the scene; later calls only move it and
        // swap its vertices.
        m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(vertices);

        if (mCoreIndicator == null) {
            mCoreIndicator = new Object3DData(m_vertexBuffer);
            mCoreIndicator.setDrawMode(GLES20.GL_POINTS);
            mCoreIndicator.setFaces(new WavefrontLoader.Faces(0));
            mCoreIndicator.setColor(color[0], color[1], color[2],color[3]);
            mCoreIndicator.setPointSize(Utils.getLineWidth(mParent.getActivity(), 10.0f));
            mCoreIndicator.setClickable(false);
            mCoreIndicator.setGlobalPosition(mGlobalPos[0] + mCPUAnimation.fAdjX, mGlobalPos[1] + mCPUAnimation.fAdjY, mGlobalPos[2]);
            mParent.addObject(mCoreIndicator);
        }
        else {
            mCoreIndicator.setGlobalPosition(mGlobalPos[0] + mCPUAnimation.fAdjX, mGlobalPos[1] + mCPUAnimation.fAdjY, mGlobalPos[2]);
            mCoreIndicator.setVertexArrayBuffer(m_vertexBuffer);
        }
    }

    /**
     * Closed circle as a line strip of nPoints + 1 vertices starting at (-radius, 0); 36 points
     * are 10 degrees apart. The object is returned, not added to the scene.
     */
    private Object3DData createOuterRing(float radius, int nPoints) {
        float angleIncr = 360.0f / (float) (nPoints);
        float[] vertices = new float[(nPoints) * 3 + 3];
        int idx = 0;

        for (int i = 0; i < nPoints; i++) {
            // Create the vertex, with the specified segment number.
            vertices[idx++] = -(float) (radius * Math.cos((float) (i * 0.017453292519943295 * angleIncr)));
            vertices[idx++] = -(float) (radius * Math.sin((float) (i * 0.017453292519943295 * angleIncr)));
            vertices[idx++] = 0.0f;
        }

        // close the ring with the first vertex
        vertices[idx++] = vertices[0];
        vertices[idx++] = vertices[1];
        vertices[idx++] = 0.0f;

        m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(vertices);
        float[] color = Utils.toFloatColor(colors[0]);
        Object3DData data = new Object3DData(m_vertexBuffer);
        data.setDrawMode(GLES20.GL_LINE_STRIP);
        data.setFaces(new WavefrontLoader.Faces(0));
        data.setColor(color[0], color[1], color[2],color[3]);
        data.setLineWidth(3.0f);
        data.setClickable(false);
        data.setGlobalPosition(mGlobalPos[0] + mCPUAnimation.fAdjX, mGlobalPos[1] + mCPUAnimation.fAdjY, mGlobalPos[2]);
        return data;
    }

    private void generate(int cpuNumber) {
        // Spacing between rings: the 1.0 span inside the outline split into mCPUCores + 1 bands.
        float radius = (mOuterRadius - 0.2f)/(mCPUCores + 1);
        float percent = 0.0f;

        try {
            // An entry past the end of the list reads as 0; an IndexOutOfBoundsException during
            // the read is caught and leaves percent at whatever it had reached.
            percent = (cpuNumber < mPrevStats.getCpus().size()) ? mPrevStats.getCpus().get(cpuNumber).getUtilization() : 0.0f;

            if (!mUseProcStat) {
                // get random data
                percent += ((float) ((new Random()).nextInt(100)))/5.0f - 5.0f;
            }

            // Clamping to 0..100 keeps the sweep within 0..360 degrees.
            percent = (percent > 100.0f) ? 100.0f : percent;
            percent = (percent < 0) ? 0.0f : percent;

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        float sweep = percent * 3.6f;
        float width = 0.097500004f;
        // With 5 entries the band is 1/6, so entry 2 gets inner radius 0.5 * 0.65 = 0.325 and
        // outer radius 0.4225.
        float innerRadius = (radius * (cpuNumber + 1)) * 0.65f;

        generate(innerRadius, width, sweep, 36, cpuNumber);
        // Stores the clamped sample in this entry's history row at the current slot.
        mDataBuffer[mCurrentInsert + (cpuNumber*SAMPLES)] = percent;
    }

    /**
     * Fills m_vertexBuffer with a triangle strip for a ring segment; start and sweep are degrees.
     * Two vertices mark the start, then nPoints vertices alternate inner and outer radius, each (k
     * + 1) * sweep / nPoints past start, giving nPoints * 3 + 6 floats. Both coordinates are
     * negated, so 90 degrees points straight down.
     */
    private void generateArc(float innerRadius, float outerRadius, int nPoints, float start, float sweep) {
        float angleIncr = sweep / (float) (nPoints);
        float[] vertices = new float[(nPoints)*3+6];
        int idx = 0;

        vertices[idx++] = -(float) (innerRadius * Math.cos(start / 180.0f * (float) Math.PI));
        vertices[idx++] = -(float) (innerRadius * Math.sin(start / 180.0f * (float) Math.PI));
        vertices[idx++] = 0.0f;

        vertices[idx++] = -(float) (outerRadius * Math.cos(start / 180.0f * (float) Math.PI));
        vertices[idx++] = -(float) (outerRadius * Math.sin(start / 180.0f * (float) Math.PI));
        vertices[idx++] = 0.0f;

        for (int i = 0; i < nPoints; i++) {
            float vR = (i % 2) == 0 ? innerRadius : outerRadius;
            int k = i;

            // The last vertex reuses the previous angle, so the strip ends on a radial edge from
            // inner to outer radius.
            if (i == (nPoints - 1)) {
                k = i - 1;
            }

            // Create the vertex, with the specified segment number.
            vertices[idx++] = -(float) (vR * Math.cos((float) ((k + 1) * 0.017453292519943295 * angleIncr + start / 180.0f * (float) Math.PI)));
            vertices[idx++] = -(float) (vR * Math.sin((float) ((k + 1) * 0.017453292519943295 * angleIncr + start / 180.0f * (float) Math.PI)));
            vertices[idx++] = 0.0f;
        }

        m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(vertices);
    }

    /**
     * Replaces mPrevStats with a fresh reading and always returns true.
     */
    private boolean getCPUStats() {
        CPUInfo.StatFile stats = null;

        synchronized (mPrevStats) {
            if (mUseProcStat) {
                stats = CPUInfo.parseStatsFile();
                // Utilization is computed from the new reading against the previous one, so the
                // order parse, compare, replace matters.
                stats.calculateUtilization(mPrevStats, true);
            }
            else {
                stats = mCPUInfo.parseBinary();
            }

            mPrevStats = stats;
        }

        return true;
    }

    public void applySettings(int color, boolean neon) {

        int start = color;

        // The alpha byte of color is dropped.
        int r = 0xFF &((0xFF0000 & start) >> 16), g = 0xFF & ((0xFF00 & start) >> 8), b = (0xFF & start) & 0xFF;
        // Steps from the base color toward white in colors.length equal parts.
        float rIncr = ((float) (255 - r)/(float)colors.length);
        float gIncr = ((float) (255 - g)/(float)colors.length);
        float bIncr = ((float) (255 - b)/(float)colors.length);

        for (int i = 0; i < colors.length; ++i) {
            int newR = (int) (r + (rIncr * (float) i));
            int newG =  (int) (g + (gIncr * (float) i));
            int newB =  (int) (b + (bIncr * (float) i));
            newR = (newR > 0xFF) ? (255) : newR;
            newG = (newG > 0xFF) ? (255) : newG;
            newB = (newB > 0xFF) ? (255) : newB;
            // Filled in reverse: the last entry gets the base color and entry 0 the lightest. With
            // 5 entries and red 0, colors[4] down to colors[0] get red 0, 51, 102, 153, 204.
            colors[colors.length - i - 1] = ((newR << 16) | (newG << 8) | newB)&0x00FFFFFF;
        }

        // Rebuilding every ring, entry 0 included, makes each one pick up its new gradient color
        // in generate.
        synchronized (mPrevStats) {
            for (int j = 0; j < mCPURings.length; ++j) {
                generate(j);
            }
         }

        // Outline, indicator and animation take the base color rather than the gradient.
        float[] colorFloats = Utils.toFloatColor(color);
        mCPUAnimation.setColor(colorFloats, colors);
        mCoreIndicator.setColor(colorFloats);
        mOuterRing1.setColor(colorFloats);
        mOuterRing2.setColor(colorFloats);
    }

    /**
     * Counts entries with non-zero idle time, entry 0 included, subtracts one with a floor of 1,
     * and rebuilds the indicator only when that count changes; 5 entries all with idle time give 4
     * groups.
     */
    public void drawCoreIndicator(float outerRadius) {
        int activeCores = 0;

        try {
            for (int i = 0; i < mCPUCores; ++i) {
                if ((i < mPrevStats.getCpus().size()) && mPrevStats.getCpus().get(i).getCpuIdle() > 0) {
                    activeCores++;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            // When a lookup fails, every listed entry is counted instead.
            activeCores = mPrevStats.getCpus().size();
        }

        activeCores = (activeCores-1) >= 1 ? activeCores-1 : 1;
        if (mCoreIndicatorCount != activeCores) {
            createCoreIndicator(outerRadius, activeCores);
            mCoreIndicatorCount = activeCores;
        }
    }

    /**
     * Builds the arc for entry which, centred on 90 degrees: a 50% load sweeps 180 degrees from 0
     * to 180, the lower half. The first call creates the ring object; later calls recolor it and
     * swap its vertices. Adding it to the scene is left to the caller.
     */
    public Object3DData generate(float innerRadius, float width, float sweep, int points, int which) {
        float[] colorFloats = Utils.toFloatColor(colors[which]);
        float outerRadius = innerRadius + width;
        float startAngle = 90.0f - (sweep/2.0f);
        generateArc(innerRadius, outerRadius, points, startAngle, sweep);
        Object3DData data = mCPURings[which];

        if (data == null) {
            data = new Object3DData(m_vertexBuffer);
            data.setDrawMode(GLES20.GL_TRIANGLE_STRIP);
            data.setFaces(new WavefrontLoader.Faces(0));
            data.setColor(colorFloats[0], colorFloats[1], colorFloats[2],colorFloats[3]);
            data.setClickable(false);
            data.setGlobalPosition(mGlobalPos[0] + mCPUAnimation.fAdjX, mGlobalPos[1] + mCPUAnimation.fAdjY, mGlobalPos[2]);
            mCPURings[which] = data;
        }
        else {
            data.setColor(colorFloats[0], colorFloats[1], colorFloats[2], colorFloats[3]);
            data.setVertexArrayBuffer(m_vertexBuffer);
        }

        return data;
    }

    /**
     * Resets the mask index so the next click on the outer ring wraps to 0, rebuilds the animation
     * centre for index 0, and hides the graph if it is showing.
     */
    public void hideGraph() {
        mPlotMaskIDX = mCPUCores - 1;
        mCPUAnimation.recreateCenter(0);
        if (mCPUAnimation.isGraphShowing()) {
            Utils.playSound(mParent.getActivity(), R.raw.r2d2_mini, 60);
            mCPUAnimation.toggle();
        }
    }

    public boolean isGraphShowing() {
        return mCPUAnimation.isGraphShowing();
    }

    /**
     * CPUAnimation refreshes every frame, but sampling waits until the last ring exists and at
     * least 100 ms have accumulated; time beyond 100 ms is dropped when the counter resets.
     */
    @Override
    public void onPreDrawFrame(long deltaMs) {
        if (mCPUAnimation != null) {
            mCPUAnimation.refresh();
        }

        if (mCPURings[mCPUCores - 1] == null) {
            return;
        }

        mLastTime += deltaMs;

        if (mLastTime < 100) {
            return;
        }

        mLastTime = 0;
        // Advancing first means generate writes the newest sample at mCurrentInsert, the same
        // position passed to setData.
        ++mCurrentInsert;

        if (mCurrentInsert >= SAMPLES) {
            mCurrentInsert = 0;
        }

        if (mUseProcStat) {
            getCPUStats();
        }
        else if (mBinaryCounter++ >= 10) {
            getCPUStats();
            mBinaryCounter = 0;
        }

        synchronized (mPrevStats) {
            // Entry 0's ring and history row are not refreshed here.
            for (int i = 1; i < mCPUCores; ++i) {
                generate(i);
            }

            drawCoreIndicator(mOuterRadius);

            try {
                mCPUAnimation.setData(mDataBuffer, SAMPLES, mCPUCores, mCurrentInsert, mPlotMask[mPlotMaskIDX]);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    @Override
    public void onPostDrawFrame(long deltaMs) {
        return;
    }
}
