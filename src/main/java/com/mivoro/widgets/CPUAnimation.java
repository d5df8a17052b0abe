package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

//---------------------------------------------------------------------------------------------------------------

public class CPUAnimation
{
	// The vertex object for the lines bracketing the CPU data objects.
	public Object3DData mLines;

	// The center point of the data.
	public Object3DData mCenter;
	
	// The vertex objects for the data itself.
	public Object3DData[] mData;

	// Offsets applied to the widget's position.
	public float fAdjX;
	/**
	 * These offsets are read only when the scene objects are created.
	 */
	public float fAdjY;

	//-----------------------------------------------------------------------------------------------------------

	// Related to moving the widget's position, rotation and color.
	public float[] mColor;
	public float[] mRot;
	public float[] mPos;
	public float mInner;
	public float mOuter;

	// Help animate side graphs being shown.
	public float mCurrAnim;
	public float mDeltaAnim;
	public long mLastTime;
	public SceneLoader mParent = null;
	public boolean m_bShowData = false;
	public boolean m_bAnimate = false;

	//-----------------------------------------------------------------------------------------------------------

	public static final float AVG_FRAME_DURATION = 35.0f;

	//-----------------------------------------------------------------------------------------------------------

	// constructor
	public CPUAnimation (SceneLoader parent, int clr, float[] pos, float in, float out, int nCores)
	{
		mData = null;
		mLines = null;
		mCenter = null;
		fAdjX = 0;
		fAdjY = 0;
		mColor = new float[4]; mColor[0] = mColor[1] = mColor[2] = mColor[3] = 1.0f;
		mRot = new float[3]; mRot[0] = mRot[1] = mRot[2] = 0.0f;
		mPos = new float[3]; mPos[0] = mPos[1] = mPos[2] = 0.0f;
		mInner = in;
		mOuter = out;
		mDeltaAnim = 0.0f;
		mCurrAnim = 0.0f;
		mLastTime = 0;
		mParent = parent;

		// Convert the packed color to float components.
		mColor = Utils.toFloatColor(clr);

		// Set position
		mPos[0] = pos[0];
		mPos[1] = pos[1];
		mPos[2] = pos[2];

		// Initialize the lines
		createLines(0.0f);

		// Initialize the circle that shows the center of the data (and the core if want to display data for a single core).
		createCenter(nCores);

		// Initialize the primitives to display each line of data collected by the CPU.
		createDataObj(nCores);
	}

	//-----------------------------------------------------------------------------------------------------------

	// Create the circle to show the center of the widget for now.
	private void createCenter (int nCores)
	{
		float[] facetCoord = { 0.0f, 0.0f, 0.0f };
		FloatBuffer cubeBuff = BaseWidgetInterface.makeFloatBuffer(facetCoord);
		mCenter = new Object3DData(cubeBuff);
		mCenter.setDrawMode(GLES20.GL_POINTS);
		mCenter.setFaces(new WavefrontLoader.Faces(0));
		mCenter.setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
		mCenter.setPointSize(40.0f);

		mCenter.setClickable(false);
		mCenter.setVisible(false);
		mCenter.setGlobalPosition(mPos[0] + fAdjX, mPos[1] + fAdjY, mPos[2]);

		// Add the circle to the render list.
		mParent.addObject(mCenter);
	}

	//-----------------------------------------------------------------------------------------------------------

	// Create a line strip for each CPU core (the first slot is not added to the scene).
	private void createDataObj (int nCores)
	{
		mData = new Object3DData[nCores];

		float[] dummy = { 0, 0, 0 };
		FloatBuffer buff = BaseWidgetInterface.makeFloatBuffer(dummy);

		// Now create one for each CPU core.
		for(int i = 0; i < nCores; ++i)
		{
			// Every slot starts with the same one-point buffer until setData gives it its own.
			mData[i] = new Object3DData(buff);

			if(i != 0)
			{
				mData[i].setDrawMode(GLES20.GL_LINE_STRIP);

				mData[i].setFaces(new WavefrontLoader.Faces(0));
				mData[i].setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
				mData[i].setLineWidth(3.0f);
				mData[i].setClickable(false);
				mData[i].setVisible(false);
				mData[i].setGlobalPosition(mPos[0] + fAdjX, mPos[1] + fAdjY, mPos[2]);

				// Add the line to the render list.
				mParent.addObject(mData[i]);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	// Create or update the two bracketing lines, whose length grows with fInnerAdj.
	private void createLines (float fInnerAdj)
	{
		float[] facetCoord = new float[12];
		facetCoord[ 0] = 0.0f;
		facetCoord[ 1] = mOuter - 1.5f;
		facetCoord[ 2] = 0.0f;
		// Both segments have zero length at fInnerAdj 0 and are 4.5 long at 1, at y = mOuter - 1.5
		// and y = mOuter - 3.5.
		facetCoord[ 3] = 0.0f + 4.5f * fInnerAdj;
		facetCoord[ 4] = mOuter - 1.5f;
		facetCoord[ 5] = 0.0f;

		facetCoord[ 6] = 0.0f;
		facetCoord[ 7] = mOuter - 3.5f;
		facetCoord[ 8] = 0.0f;
		facetCoord[ 9] = 0.0f + 4.5f * fInnerAdj;
		facetCoord[10] = mOuter - 3.5f;
		facetCoord[11] = 0.0f;

		FloatBuffer cubeBuff = BaseWidgetInterface.makeFloatBuffer(facetCoord);

		if (mLines == null)
		{
			// Create the actual object.
			mLines = new Object3DData(cubeBuff);
			mLines.setDrawMode(GLES20.GL_LINES);
			mLines.setFaces(new WavefrontLoader.Faces(0));

			// Set the color this will be drawn with.
			mLines.setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
			mLines.setLineWidth(Utils.getLineWidth(mParent.getActivity(), 12.0f));
			mLines.setClickable(false);
			mLines.setVisible(false);
			mLines.setGlobalPosition(mPos[0] + fAdjX, mPos[1] + fAdjY, mPos[2]);

			// Add the lines to the render list.
			mParent.addObject(mLines);
		}
		else
		{
			// Update the existing vertices.
			mLines.setVertexArrayBuffer(cubeBuff);
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	private void setVisible (boolean bNewState)
	{
		// Lines.
		mLines.setVisible(bNewState);

		// Center.
		mCenter.setVisible(bNewState);

		// Data.
		int i = 1;
		while(i < mData.length)
		{
			mData[i].setVisible(bNewState);
			++i;
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	private void startAnimation ()
	{
		if (m_bShowData == true)
		{
			// A nonzero mDeltaAnim is what refresh treats as a running animation.
			mDeltaAnim = 0.05f;
			// Showing makes the objects visible at once. Hiding leaves them visible until refresh
			// finishes the animation.
			setVisible(m_bShowData);
		}
		else
		{
			mDeltaAnim = -0.05f;
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	public boolean isGraphShowing ()
	{
		// Reports the target state, so it is already false while the hide animation still runs.
		return m_bShowData;
	}

	//-----------------------------------------------------------------------------------------------------------

	public boolean isShowing ()
	{
		return m_bShowData;
	}

	//-----------------------------------------------------------------------------------------------------------

	public void recreateCenter(final int nShowCores)
	{
		float[] facetCoord = null;
		FloatBuffer cubeBuff;
		int nDataCount = nShowCores;

		// Determine the number of dots in the center to indicate how many cores are displayed.
		if(nShowCores == 0)
		{
			nDataCount = 1;
			mCenter.setPointSize(40.0f);
		}
		else
		{
			mCenter.setPointSize(8.0f);
		}

		facetCoord = new float[nDataCount * 3];

		// Just one or multiple dots for multiple cores.
		if(nDataCount == 1)
		{
			facetCoord[0] = 0.0f;
			facetCoord[1] = 0.0f;
			facetCoord[2] = 0.0f;
		}
		else
		{
			// Dots per row: 2 for up to 6 cores, 3 for 7 to 9, and 4 above 9.
			int nDiv = 2;
			if(nShowCores > 9)
				nDiv = 4;
			else
			if(nShowCores > 6)
				nDiv = 3;

			int i = 0;
			int nRows = 1;
			int nCol = 0;
			while(i < nDataCount)
			{
				++i;

				if(nCol >= nDiv)
				{
					++nRows;
					nCol = 0;
				}
				else
					++nCol;
			}

			if(nRows > 1)
				nCol = nDiv;
			// These offsets centre the dot grid on the origin. For 4 cores, a 2 × 2 grid, both
			// offsets are 0.035, so the dots sit at ±0.035.
			float fOffX = 0.07f * (nCol - 1) / 2.0f;
			float fOffY = 0.07f * (nRows - 1) / 2.0f;

			i = 0;
			nCol = nRows = 0;
			int idx = 0;
			while(i < nDataCount)
			{
				facetCoord[idx++] = 0.07f * nCol - fOffX;
				facetCoord[idx++] = 0.07f * nRows - fOffY;
				facetCoord[idx++] = 0.0f;
				++i;

				if(nCol >= nDiv - 1)
				{
					++nRows;
					nCol = 0;
				}
				else
					++nCol;
			}
		}

		cubeBuff = BaseWidgetInterface.makeFloatBuffer(facetCoord);
		mCenter.setVertexArrayBuffer(cubeBuff);
	}

	//-----------------------------------------------------------------------------------------------------------

	public void refresh()
	{
		if(mData == null)
			return;
		long timeNow = System.currentTimeMillis();

		// Check to see if animation has started.
		if(mDeltaAnim != 0)
		{
			// Determine how much time has elapsed since the last time we recreated the data.
			if(mLastTime == 0)
				mLastTime = timeNow - (long) AVG_FRAME_DURATION;

			// Get the number of milliseconds that have passed.
			long timeElapsed = timeNow - mLastTime;

			// Adjust speed based on framerate
			mCurrAnim += mDeltaAnim * (float)timeElapsed / (AVG_FRAME_DURATION);

			if(mCurrAnim > 1.0f)
				mCurrAnim = 1.0f;
			if (mCurrAnim < 0.0f)
				mCurrAnim = 0.0f;

			createLines(mCurrAnim);

			if (mCurrAnim > 0.5f)
				mRot[1] = 90.0f * (1 - (((mCurrAnim - 0.5f) * 2.0f)));

			mLastTime = timeNow;

			// Stop once the animation reaches either end.
			if(mCurrAnim <= 0.0f || mCurrAnim >= 1.0f)
			{
				mDeltaAnim = 0.0f;
				// Hiding only takes effect here, once the hide animation reaches 0. mLastTime is
				// cleared so the next animation reseeds its first step.
				setVisible(m_bShowData);
				mRot[1] = 0.0f;
				mLastTime = 0;
				m_bAnimate = false;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	// Sets the color of the facets.
	public void setColor (float[] rgb, final int[] asCore)
	{
		mColor[0] = rgb[0];
		mColor[1] = rgb[1];
		mColor[2] = rgb[2];

		mLines.setColor(rgb);
		mCenter.setColor(rgb);

		if(mData == null)
			return;

		// asCore needs an entry for every slot, including slot 0. Only RGB is copied into mColor;
		// alpha keeps its earlier value.
		for(int i = 0; i < mData.length; ++i)
		{
			float[] c = Utils.toFloatColor( asCore[i] );
			mData[i].setColor(c);
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	public void setData (float[] afUsageData, final int nSamples, final int nNumCores, final int nIndex, final int nBitMask)
	{
		// Data keeps updating during a hide animation because m_bAnimate is still set, even though
		// m_bShowData is already false.
		if (m_bShowData == false && m_bAnimate == false)
			return;

		final float fScale = 3.5f / (float)nSamples;
		// The sample spacing grows with mCurrAnim, so the graph stretches out while it animates.
		// With 50 samples it spans x = 1.0 to 1.0 + 49 × 0.07 = 4.43 at full size.
		final float fSpaceVertX = fScale * mCurrAnim;

		float[] pData = new float[nSamples * 3];

		// Process as many lines as we have cores allocated to draw.
		for(int nLine = 1; nLine < nNumCores; ++nLine)
		{
			// Check to see if this line is visible.
			mData[nLine].setVisible(false);
			// Bit n of the mask selects core line n; bit 0 is never read because slot 0 is not
			// drawn.
			if((nBitMask & (1 << nLine)) != 0)
			{
				mData[nLine].setVisible(true);
				//========================================================
				// Plot data for this line without scaling for best fit.
				//========================================================

				int nPointIndex = (nIndex + 1);
				if(nPointIndex >= nSamples)
					nPointIndex = 0;

				int nV = 0;

				// Each core's samples are stored together, nSamples per core. afUsageData needs at
				// least nSamples × nNumCores entries, and nNumCores must not exceed mData.length.
				int nCoreOffset = (nSamples * nLine);
				int nI = 0;

				// Walk backwards through the circular buffer of this core's samples.
				while(nV < nSamples)
				{
					--nPointIndex;
					if(nPointIndex < 0)
						nPointIndex = nSamples - 1;

					// Maps a 0 to 100 percentage onto -1 to 1; for example, 50 gives 0.
					float fY = -1.0f + afUsageData[nPointIndex + nCoreOffset] / 100.0f * 2.0f;

					pData[nI++] = 1.0f + (float)nV * fSpaceVertX;
					pData[nI++] = fY;
					pData[nI++] = 0.0f;

					++nV;
				}

				// Convert to attachable format.
				FloatBuffer cubeBuff = BaseWidgetInterface.makeFloatBuffer(pData);

				mData[nLine].setVertexArrayBuffer(cubeBuff);

			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	public void toggle()
	{
		m_bShowData = !m_bShowData;
		m_bAnimate = true;
		startAnimation();
	}
}
