/*
 * Builds a pop-up menu in the 3D scene from eight clickable sprite buttons, a star sprite and a
 * line frame, and registers them all with the SceneLoader. Everything starts hidden, and the
 * buttons start at zero scale. showMenu hands the star, frame and buttons to a ShootingStar
 * animation. When it finishes, its callback sets mShowMenu, shows or hides the buttons and clears
 * mAnimation so the next call can start. Clicks are acted on only while mShowMenu is true.
 * applySettings recolours every part and rebuilds the shared colors gradient.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.MyAds;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class ContextMenu3D extends BaseWidgetInterface
{
	public static int iRandomNumber = -1;
	
	/**
	 * Both arrays are indexed by button position, and they differ only in slot 4.
	 */
	public int[] mButtonRes = {R.drawable.two_d, R.drawable.report, R.drawable.rate, R.drawable.share, 
								R.drawable.more_apps, R.drawable.language, R.drawable.about, R.drawable.policy};
	public int[] mButtonPro = {R.drawable.two_d, R.drawable.report, R.drawable.rate, R.drawable.share, 
			R.drawable.pro_version, R.drawable.language, R.drawable.about, R.drawable.policy};

	public Object3DData[] mButtons = null;
	public Object3DData mStar = null;
	public Object3DData mFrame = null;
	public SceneLoader mParent = null;

	public ShootingStar mAnimation = null;

	public boolean mShowMenu = false;
	public boolean mAboutToShow = false;
	public float[] mGlobalPos = { -1.5f, -3.5f, 0.0f };

	/**
	 * The gradient has seven entries. applySettings rewrites it so that entry 6 is the chosen
	 * colour and entry 0 is the lightest.
	 */
	public int[] colors = { 
			0xDDDDFF, 
			0xBBBBFF, 
			0x9999FF, 
			0x7777FF, 
			0x5555FF, 
			0x3333FF, 
			0xDDDDFF 
	};
	
	public ContextMenu3D(SceneLoader parent)
	{
		mParent = parent;
		
		// One button is made per mButtonRes entry, so the arrays above must stay the same length.
		mButtons = new Object3DData[ mButtonRes.length ];
		for (int i = 0; i < mButtonRes.length; i++)
		{
			mButtons[i] = generateButton(i);
			parent.addObject(mButtons[i]);

			mButtons[i].getBoundingBox();
			mButtons[i].setScale(0.0f, 0.0f, 0.0f);
		}
		
		mStar = createSprite( mParent.getActivity(), R.drawable.star, 1.3f );
		mStar.setVisible(false);
		mStar.setClickable(false);
		mStar.setColor( Utils.toFloatColor(colors[0]));
		parent.addObject(mStar);

		createFrameObject();
	}

	private void createFrameObject()
	{
		// The frame has 36 floats, that is 12 vertices or six GL_LINES segments, and all of them
		// start at zero.
		float[] lineArray = new float[ 36 ];
		for (int i = 0; i < lineArray.length; i++)
			lineArray[i] = 0.0f;
	
		// buffer holding the vertices
		FloatBuffer vertexBuffer = makeFloatBuffer(lineArray);
		mFrame = new Object3DData(vertexBuffer);
		mFrame.setDrawMode(GLES20.GL_LINES);
		mFrame.setFaces(new WavefrontLoader.Faces(0));
		mFrame.setLineWidth( Utils.getLineWidth( mParent.getActivity(), 8));
		mFrame.setClickable(false);
		mFrame.setVisible(false);
		mFrame.setColor( Utils.toFloatColor(colors[0]));

		mFrame.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
		mParent.addObject(mFrame);
	}

	// button is an index in this case 
	private Object3DData generateButton(final int index)
	{
		// The buttons form two rows of four. For example, index 2 gives x = 2.25, y = 0.9, and
		// index 6 gives 6*0.875+0.5-3.5 = 2.25, y = -0.1. All offsets are relative to mGlobalPos.
		float _x = (index * 0.875f) + 0.5f;
		float _y = 0.9f;
		if (index >= 4) {
			_y = -0.1f;
			_x = _x - 3.5f;
		} 
		
		
		int[] myButtonSet = mButtonRes;
		if (MyAds.isProVersion())
			myButtonSet = mButtonPro;
		
		Object3DData button = createSprite( mParent.getActivity(), myButtonSet[index], 0.34f );
		// The z offset of 0.1 places the buttons just in front of the frame, which sits at
		// mGlobalPos z.
		button.setGlobalPosition(mGlobalPos[0] + _x, mGlobalPos[1] + _y, mGlobalPos[2] + 0.1f);
		button.setClickable(true);
		button.setColor( Utils.toFloatColor(colors[0]));
		button.setVisible(false);

		// Object to be clicked
		button.setOnClickListener(new Object3DData.OnClickListener()
		{
			@Override
			public void onClickListener(Object3DData obj3dData, float[] intersectionPoint)
			{
				// Clicks are ignored while the menu is hidden or still animating.
				if (mShowMenu == false)
					return;

				Utils.clickSound(mParent.getGLView());
  
				// finding button index
				int i = 0;
				// If the clicked object is not found, btnidx stays 0 and the first entry is sent.
				int btnidx = 0;
				for (i = 0; i < mButtons.length; i++)
				{
					if (mButtons[i] == obj3dData) {
						btnidx = i;
						break;
					}
				}
				((Dashboard3DActivity) mParent.getActivity()).contextMenuSwitch(mButtonRes[ btnidx ] );
			}
		});
		return button;
	}
	
	public void processRotate(float deltaX, float deltaY) {
	}
	
	@Override
	public void onPostDrawFrame(long frameTime) {
	}
	
	@Override
	public void onPreDrawFrame(long frameTime) {
		// animation
		if (mAnimation != null)
			mAnimation.animateFrame();

		if (mShowMenu) {
			// we are showing context menu !!!
		}
	}

	public void applySettings(int iColor, boolean bSound) {
		int iColorAdd = iColor;
		
		// extract source components
		int R = ( (iColorAdd & 0x00FF0000) >> 16 ) & 0xFF;
		int G = ( (iColorAdd & 0x0000FF00) >> 8 ) & 0xFF;
		int B = ( (iColorAdd & 0x000000FF) ) & 0xFF;

		// compute the gradient using the dest color
		float R_delta = (((float)(255 - R)) / colors.length);
		float G_delta = (((float)(255 - G)) / colors.length);
		float B_delta = (((float)(255 - B)) / colors.length);

		for (int i = 0; i < colors.length; ++i) {
			// The loop fills the array in reverse, so the darkest value ends up at the highest
			// index.
			int ptr = colors.length - i - 1;
			int cR = (int) (R + (R_delta * i));
			if (cR > 255) cR = 255;
			int cG = (int) (G + (G_delta * i));
			if (cG > 255) cG = 255;
			int cB = (int) (B + (B_delta * i));
			if (cB > 255) cB = 255;

			colors[ptr] = ((cR << 16) | (cG << 8) | cB) & 0xFFFFFF;
		}


		float[] cColor = Utils.toFloatColor(iColor);
		if (mButtons != null)
		{
			for (int i = 0; i < mButtons.length; i++)
			{
				if (mButtons[i] != null) {
					mButtons[i].setColor(cColor);
				} 
			}
		}
		
		if (mStar != null) {
			float[] starColor = Utils.toFloatColor(iColor);
			mStar.setColor( starColor );
		} 

		if (mFrame != null) {
			mFrame.setColor( cColor );
		}
	}

	// Toggle button and shows/hide widgets based on that
	public void showMenu(boolean bShowing)
	{
		// Buttons are created in the constructor, so this guard only matters if mButtons is
		// cleared later.
		if (mButtons == null)
			return;

		// ongoing animation
		if (mAnimation != null)
			return;

		// Animation to display the menu
		mAboutToShow = bShowing;
		mAnimation = new ShootingStar( mParent.getActivity(), this, mStar, mFrame, mButtons );
		mAnimation.animate( bShowing, bShown -> {
			mShowMenu = bShown;
			for (int i = 0; i < mButtons.length; i++)
				mButtons[i].setVisible(bShown);
			mAnimation = null;
		} );
	}

	public boolean isShowing()
	{
		// This returns true as soon as a show is requested, before the animation completes, and it
		// stays true afterwards because mAboutToShow is not reset here.
		if (mShowMenu)			return true;
		if (mAboutToShow)		return true;
		return false;
	}
}
