package com.mivoro.widgets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.SceneLoader;
import com.mivoro.opengl.program.GLText;

import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

/**
 * Draws an angled leader line that grows outward, then rotates the current date text into view.
 */
public class DateAnimation
{
	/**
	 * Reference frame length in ms. A 0.05 step per 35 ms makes a full open or close take about 20
	 * frames, roughly 700 ms.
	 */
	public static final float AVG_FRAME_DURATION = 35.0f;

	public boolean m_bShowDate = false;
	public boolean m_bAnimate = false;
	
	public SceneLoader mParent = null;
	public Object3DData mLines = null;
	public GLText mText = null;
	public float fAdjX = 0.4f;
	public float fAdjY = 5.7f;
	public float[] mVPMatrix = new float[16];

	// color of the lines displayed
	public float[] mColor = { 1.0f, 1.0f, 1.0f, 1.0f };

	// computed rotations
	public float[] mRot = { 0.0f, 0.0f, 0.0f };

	// data for the positioning
	public float[] mPos = { 0.0f, 0.0f, 0.0f };
	
	// inner radius
	public float mInner = 1.0f;
	public float mOuter = 1.0f;
	
	// Handling animation (turning on-off)
	public float mDeltaAnim = 0.0f;
	public float mCurrAnim = 0.0f;
	public long mLastTime = 0;

	/**
	 * pos must hold at least three values. The line object is built here but not added to the
	 * scene; callers get it from object3D().
	 */
	public DateAnimation( SceneLoader parent, int inColor, float[] pos, float inner, float outer )
	{
		mInner = inner;
		mOuter = outer;

		// set the correct parent
		mParent = parent;

		// Set the color
		mColor = Utils.toFloatColor( inColor );

		// point for the position
		mPos[0] = pos[0];
		mPos[1] = pos[1];
		mPos[2] = pos[2];

        // Create the lines
        createLines( 0.0f );

		// Initialize to identity matrix
        Matrix.setIdentityM(mVPMatrix, 0);

        // Creation of GLText needs to be done when the GLES got instantiated
        mParent.getGLView().getModelRenderer().setOnSurfaceCreated( new ModelRenderer.SurfaceListener() {
			// GLText needs a live GL context, so mText stays null until the surface exists.
			// setDateTime does nothing before then.
			@Override
			public void onSurfaceCreated()
			{
		        mText = new GLText( parent.getGLView().getContext().getAssets() );
		        mText.load("Roboto-Regular.ttf", 12, 2, 2);
		        mText.setScale(0.027500002f);
		        mText.setColor( mColor );	
			}
			@Override
			public void onSurfaceChanged(int width, int height) {
			}
		});
	}

	// Create the lines to be used for the line creation
	private void createLines( float fExpand )
	{
        float HGT = 1.5f;

        // line points at 60 degrees on the inner and outer radius
        float x1 = (float) (mInner * Math.cos(1.0471976f) ) ;
        float y1 = (float) (mInner * Math.sin(1.0471976f) ) - HGT;
        float x2 = (float) (mOuter * Math.cos(1.0471976f) ) ;
        float y2 = (float) (mOuter * Math.sin(1.0471976f) ) - 2.0f;

        // horizontal segment growing with the animation
        float x3 = (float) (mOuter * Math.cos(1.0471976f) ) + ( fExpand * 3.5f );
        float y3 = (float) (mOuter * Math.sin(1.0471976f) ) - 2.0f;
        
        float lineArray[] = new float[]{
        		x1, y1, 0.0f,
        		x2, y2, 0.0f,
        		x3, y3, 0.0f
        };
        
        FloatBuffer vertexBuffer = BaseWidgetInterface.makeFloatBuffer(lineArray);
        
        
        // Only the first call creates the object. Later calls just replace the vertices, keeping
        // color, width and position.
        if ( mLines == null )
        {
        	// initialize vertex Buffer for line
            mLines = new Object3DData(vertexBuffer);
            mLines.setDrawMode(GLES20.GL_LINE_STRIP);
    		mLines.setFaces(new WavefrontLoader.Faces(0));
    		mLines.setColor(mColor[0], mColor[1], mColor[2], mColor[3] );
    		mLines.setLineWidth( Utils.getLineWidth( mParent.getActivity(), 12) );
    		mLines.setClickable(false);
    		mLines.setVisible(false);
    		mLines.setGlobalPosition(mPos[0], mPos[1], mPos[2]);
        } 
        else {
        	mLines.setVertexArrayBuffer( vertexBuffer  );
        }
	}
	
	public void animate(float yAngle)
	{

	}
	
	public Object3DData object3D() {
		return mLines;
	}
	
	/**
	 * Copies only RGB, so the alpha in mColor is kept. color needs at least three values.
	 */
	public void setColor(float[] color)
	{
		mColor[0] = color[0];
		mColor[1] = color[1];
		mColor[2] = color[2];
		mLines.setColor( color );
		if (mText != null)
			mText.setColor( color );
		
	}

	/**
	 * Toggling mid-animation reverses direction from the current mCurrAnim, with no restart from
	 * an end.
	 */
	public void toggle()
	{
		m_bShowDate = !m_bShowDate;
		m_bAnimate = true;

		startAnimation();
	}

	public boolean isRunning() {
		return m_bAnimate;
	}
	
	// start the show/hide animation
	private void startAnimation() {
		// Lines appear at the start of a show. On hide they stay visible until the animation
		// reaches 0.
		if ( m_bShowDate )
		{
			mDeltaAnim = 0.050f;
			mLines.setVisible( m_bShowDate );
		} else {
			mDeltaAnim = -0.050f;
		}
    }

	// set the date time so we can handle it correctly
	public void setDateTime() 
    {
		// Do not continue if too early
        if ( mText == null )
        	return;
        
    	// update the animation
        if ( mDeltaAnim != 0.0f )
        {
        	// time computation
        	long curTime = System.currentTimeMillis();
        	// The first frame counts as one average frame, so the animation does not jump on
        	// start.
        	if (mLastTime == 0)
        		mLastTime = (curTime - (long) AVG_FRAME_DURATION);
        	float frameTime = (float)(curTime - mLastTime);

        	// Example: 70 ms elapsed with delta 0.05 adds 0.1.
        	mCurrAnim += (mDeltaAnim * frameTime) / AVG_FRAME_DURATION;

        	// clamp 0 - 1
        	if ( mCurrAnim > 1.0f )
        		mCurrAnim = 1.0f;
        	if ( mCurrAnim < 0.0f )
        		mCurrAnim = 0.0f;
        
        	// adjust the lines
        	createLines( mCurrAnim );
        	
        	// adjust rotation [1] because x = 0, y = 1, z = 2
       		if ( mCurrAnim > 0.5f )	
       		{
       			// Text shows only in the second half. At mCurrAnim 0.75, fExpand is 0.5, giving a
       			// 45° turn.
       			float fExpand = (mCurrAnim - 0.5f) * 2.0f;  // 0 - 1

       			// second half, rotate the position
       			mRot[1] = 90.0f * (1.0f - fExpand );	// 90 to 0

            	// draw the text while it rotates in
            	displayDate();
       		}

        	// update the last time
            mLastTime = curTime;
            // Resetting mLastTime to 0 makes the next run start from an average frame, not a stale
            // timestamp.
            if ( (mCurrAnim <= 0.0f) || (mCurrAnim >= 1.0f) )
            {
            	mDeltaAnim = 0.0f;
            	m_bAnimate = false;
        		mLines.setVisible( m_bShowDate );
    			mRot[1] = 0.0f;
            	mLastTime = 0;
    			return;
            }
            return;
        }
		
		// display the date if it is enabled
		if ( !m_bShowDate  )
			return;

        displayDate();
    }

	// update and render additional text on this
	private void displayDate()
	{
        // Formatted with the default locale on every call.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        
        ModelRenderer renderer = mParent.getGLView().getModelRenderer();
        Matrix.multiplyMM(mVPMatrix, 0, renderer.getModelProjectionMatrix(), 0, renderer.getModelViewMatrix(), 0);

        // Draw the text
        mText.begin( mVPMatrix );          // Begin Text Rendering (Set States)
        // The y rotation always carries an extra 2.5° offset.
        mText.drawC( currentDateandTime, fAdjX, fAdjY, -0.1f, mRot[0], mRot[1] + 2.5f, mRot[2] );   // Draw Text
        mText.end();                                        // End Text Rendering (Restore States)
	}

	// Returns the GLText
	public GLText getGLText()
	{
		return mText;
	}
};
