package com.mivoro.widgets;

import android.app.Activity;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.Utils;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * animation of the 3D context menu: a star flies around the buttons and draws
 * (or wipes) the frame lines behind it while the buttons grow (or shrink)
 */
public class ShootingStar
{
	public interface AnimationCallback {
		void onAnimationEnd(boolean bShown);
	}

	// number of frames the star needs to go around the menu
	public static final int FRAMES = 30;

	// way of the star in menu coordinates (x, y): around the two rows of buttons,
	// then between them; each step is one of the 6 segments of the frame lines
	public static final float[] PATH = {
			0.0f,   0.4f,
			0.0f,   1.4f,
			3.625f, 1.4f,
			3.625f, -0.6f,
			0.0f,   -0.6f,
			0.0f,   0.4f,
			3.625f, 0.4f
	};

	public Activity mActivity = null;
	public ContextMenu3D mOwner = null;
	public Object3DData mStar = null;
	public Object3DData mFrame = null;
	public Object3DData[] mButtons = null;

	public AnimationCallback mCallback = null;
	public boolean mShow = false;
	public boolean mRunning = false;
	public int mFrameCount = 0;
	public float mStarAngle = 0.0f;

	// length of the way up to each point
	public float[] mLengths = null;

	public ShootingStar(Activity activity, ContextMenu3D owner, Object3DData star, Object3DData frameLines, Object3DData[] buttons)
	{
		mActivity = activity;
		mOwner = owner;
		mStar = star;
		mFrame = frameLines;
		mButtons = buttons;

		int points = PATH.length / 2;
		mLengths = new float[points];
		for (int i = 1; i < points; i++)
		{
			float dx = PATH[i * 2] - PATH[(i - 1) * 2];
			float dy = PATH[i * 2 + 1] - PATH[(i - 1) * 2 + 1];
			mLengths[i] = mLengths[i - 1] + (float) Math.sqrt(dx * dx + dy * dy);
		}
	}

	// start showing (bShow) or hiding the menu; the callback gets whether the menu is shown at the end
	public void animate(boolean bShow, AnimationCallback callback)
	{
		mShow = bShow;
		mCallback = callback;
		mFrameCount = 0;
		mRunning = true;

		if (bShow)
		{
			for (int i = 0; i < mButtons.length; i++)
			{
				mButtons[i].setScale(0.0f, 0.0f, 0.0f);
				mButtons[i].setVisible(true);
			}
		}
		mStar.setVisible(true);
		mFrame.setVisible(true);
		update(bShow ? 0.0f : 1.0f);

		Utils.playSound(mActivity, bShow ? R.raw.flute_in : R.raw.flute_out, 60);
	}

	// one step of the animation, called every frame
	public void animateFrame()
	{
		if (!mRunning)
			return;

		mFrameCount++;
		float progress = (float) mFrameCount / FRAMES;
		if (progress > 1.0f)
			progress = 1.0f;

		update(mShow ? progress : 1.0f - progress);

		if (mFrameCount >= FRAMES)
		{
			mRunning = false;
			mStar.setVisible(false);
			mFrame.setVisible(mShow);
			if (mCallback != null)
				mCallback.onAnimationEnd(mShow);
		}
	}

	// place the star at 'drawn' (0..1) of its way, draw the frame lines up to it and size the buttons
	private void update(float drawn)
	{
		float[] pos = mOwner.mGlobalPos;
		float distance = drawn * mLengths[mLengths.length - 1];

		// the star point on the way
		float starX = PATH[0], starY = PATH[1];
		for (int i = 1; i < mLengths.length; i++)
		{
			if (distance <= mLengths[i] || i == mLengths.length - 1)
			{
				float segment = mLengths[i] - mLengths[i - 1];
				float t = segment > 0.0f ? (distance - mLengths[i - 1]) / segment : 1.0f;
				if (t < 0.0f) t = 0.0f;
				if (t > 1.0f) t = 1.0f;
				starX = PATH[(i - 1) * 2] + (PATH[i * 2] - PATH[(i - 1) * 2]) * t;
				starY = PATH[(i - 1) * 2 + 1] + (PATH[i * 2 + 1] - PATH[(i - 1) * 2 + 1]) * t;
				break;
			}
		}

		// segments behind the star are whole, the current one ends at the star, the rest wait at the star
		float[] lines = new float[(mLengths.length - 1) * 6];
		int idx = 0;
		for (int i = 1; i < mLengths.length; i++)
		{
			boolean started = distance > mLengths[i - 1];
			boolean done = distance >= mLengths[i];
			lines[idx++] = started ? PATH[(i - 1) * 2] : starX;
			lines[idx++] = started ? PATH[(i - 1) * 2 + 1] : starY;
			lines[idx++] = 0.0f;
			lines[idx++] = done ? PATH[i * 2] : starX;
			lines[idx++] = done ? PATH[i * 2 + 1] : starY;
			lines[idx++] = 0.0f;
		}
		FloatBuffer buffer = BaseWidgetInterface.makeFloatBuffer(lines);
		mFrame.setVertexArrayBuffer(buffer);

		// the star spins and runs through the menu colors
		mStarAngle += 12.0f;
		mStar.setGlobalPosition(pos[0] + starX, pos[1] + starY, pos[2] + 0.2f);
		mStar.setRotation(0.0f, 0.0f, mStarAngle);
		mStar.setColor(Utils.toFloatColor(mOwner.colors[mFrameCount % mOwner.colors.length]));

		for (int i = 0; i < mButtons.length; i++)
			mButtons[i].setScale(drawn, drawn, drawn);
	}
}
