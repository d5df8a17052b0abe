/*
 * Shows a short word as line segments at a fixed spot and animates it over time. switchFrom picks
 * the word from the button just pressed, rebuilds the segments and restarts the clock. animate,
 * fed each frame's elapsed time, scales the word up, holds it, fades its alpha and then hides it.
 * The letters come from a small table of unit-box strokes that buildLines places side by side and
 * centres.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

/**
 * label under the audio ring: after a button press it shows the new state
 * (PLAY, MUTE or STOP) in line letters that grow in, stay and fade out
 */
public class TextAnimation
{
	// timing of the label in ms
	public static final long GROW_TIME = 300;
	/**
	 * A label therefore runs 300 ms growing, 1500 ms shown and 500 ms fading, 2300 ms in all.
	 */
	public static final long SHOW_TIME = 1500;
	public static final long FADE_TIME = 500;

	// size of a letter and the gap between letters
	public static final float LETTER_W = 0.14f;
	/**
	 * These are scene units; each letter's unit box is stretched to this width and height.
	 */
	public static final float LETTER_H = 0.22f;
	public static final float LETTER_GAP = 0.06f;

	public SceneLoader mParent = null;
	public Object3DData mText = null;
	public String mLabel = "";

	// under the ring of the AudioRingWidget
	public float[] mGlobalPos = { 2.8f, 3.8f, 0.0f };
	public float[] mColor = { 1.0f, 1.0f, 1.0f, 1.0f };

	/**
	 * While mRunning is true, mTime counts milliseconds since the last switch.
	 */
	public boolean mRunning = false;
	public long mTime = 0;

	public TextAnimation(SceneLoader parent, int color)
	{
		mParent = parent;
		mColor = Utils.toFloatColor(color);

		// The object starts with one zero-length segment and is hidden, so nothing shows until
		// switchFrom gives it a word.
		FloatBuffer buffer = BaseWidgetInterface.makeFloatBuffer(new float[]{ 0, 0, 0, 0, 0, 0 });
		mText = new Object3DData(buffer);
		mText.setDrawMode(GLES20.GL_LINES);
		mText.setFaces(new WavefrontLoader.Faces(0));
		mText.setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
		mText.setLineWidth( Utils.getLineWidth(mParent.getActivity(), 4));
		mText.setClickable(false);
		mText.setVisible(false);
		mText.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
		mParent.addObject(mText);
	}

	// a button was pressed: show the state that follows it
	public void switchFrom(int drawableId)
	{
		// Each label names the state the pressed button leads to: play gives MUTE, mute gives
		// STOP, and stop gives PLAY.
		switch (drawableId) {
			case R.drawable.play_audio:
				mLabel = "MUTE";
				break;
			case R.drawable.mute_audio:
				mLabel = "STOP";
				break;
			case R.drawable.stop_audio:
				mLabel = "PLAY";
				break;
			default:
				// Any other drawable leaves the current label and animation untouched.
				return;
		}

		mText.setVertexArrayBuffer(BaseWidgetInterface.makeFloatBuffer(buildLines(mLabel)));
		// Scaling x and y to zero makes the growth start from nothing, and the colour reset
		// restores the stored alpha after a fade that was cut short.
		mText.setScale(0.0f, 0.0f, 1.0f);
		mText.setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
		mText.setVisible(true);
		mTime = 0;
		mRunning = true;
	}

	public void setColor(float[] color)
	{
		// Only red, green and blue are replaced; the stored alpha is kept.
		mColor[0] = color[0];
		mColor[1] = color[1];
		mColor[2] = color[2];
		mText.setColor(mColor);
	}

	// advance the label by the time of the last frame
	public void animate(long elapsedMs)
	{
		if (!mRunning)
			return;

		mTime += elapsedMs;
		if (mTime < GROW_TIME)
		{
			// For example, 150 ms in gives a scale of 0.5.
			float s = (float) mTime / GROW_TIME;
			mText.setScale(s, s, 1.0f);
		}
		else if (mTime < GROW_TIME + SHOW_TIME)
		{
			mText.setScale(1.0f, 1.0f, 1.0f);
		}
		else if (mTime < GROW_TIME + SHOW_TIME + FADE_TIME)
		{
			// For example, at 2050 ms, which is 250 ms into the fade, alpha is 1 - 250 / 500 =
			// 0.5.
			float a = 1.0f - (float) (mTime - GROW_TIME - SHOW_TIME) / FADE_TIME;
			mText.setScale(1.0f, 1.0f, 1.0f);
			mText.setColor(mColor[0], mColor[1], mColor[2], a);
		}
		else
		{
			// Past 2300 ms the label hides and its alpha is restored for the next run.
			mRunning = false;
			mText.setVisible(false);
			mText.setColor(mColor[0], mColor[1], mColor[2], mColor[3]);
		}
	}

	// the line segments of a word, centred on 0,0
	private float[] buildLines(String word)
	{
		// For example, "PLAY" is 4 × 0.14 + 3 × 0.06 = 0.74 wide, so it starts at x = -0.37 and
		// its baseline sits at -0.11.
		float width = word.length() * LETTER_W + (word.length() - 1) * LETTER_GAP;
		float left = -width / 2.0f;
		float bottom = -LETTER_H / 2.0f;

		int count = 0;
		for (int i = 0; i < word.length(); i++)
			count += letter(word.charAt(i)).length;

		// Each segment takes 4 floats in the table and 6 here. For example, "MUTE" has 16 + 12 + 8
		// + 16 = 52 table floats, which make 13 segments and 78 floats.
		float[] lines = new float[(count / 4) * 6];
		int idx = 0;
		for (int i = 0; i < word.length(); i++)
		{
			float[] seg = letter(word.charAt(i));
			float x0 = left + i * (LETTER_W + LETTER_GAP);
			for (int j = 0; j < seg.length; j += 4)
			{
				lines[idx++] = x0 + seg[j] * LETTER_W;
				lines[idx++] = bottom + seg[j + 1] * LETTER_H;
				lines[idx++] = 0.0f;
				lines[idx++] = x0 + seg[j + 2] * LETTER_W;
				lines[idx++] = bottom + seg[j + 3] * LETTER_H;
				lines[idx++] = 0.0f;
			}
		}
		return lines;
	}

	// segments (x1, y1, x2, y2) of a letter in a 1 x 1 box
	private float[] letter(char c)
	{
		switch (c) {
			case 'A': return new float[]{ 0,0, 0.5f,1,  0.5f,1, 1,0,  0.25f,0.5f, 0.75f,0.5f };
			case 'E': return new float[]{ 1,1, 0,1,  0,1, 0,0,  0,0, 1,0,  0,0.5f, 0.7f,0.5f };
			case 'L': return new float[]{ 0,1, 0,0,  0,0, 1,0 };
			case 'M': return new float[]{ 0,0, 0,1,  0,1, 0.5f,0.5f,  0.5f,0.5f, 1,1,  1,1, 1,0 };
			case 'O': return new float[]{ 0,0, 0,1,  0,1, 1,1,  1,1, 1,0,  1,0, 0,0 };
			case 'P': return new float[]{ 0,0, 0,1,  0,1, 1,1,  1,1, 1,0.5f,  1,0.5f, 0,0.5f };
			case 'S': return new float[]{ 1,1, 0,1,  0,1, 0,0.5f,  0,0.5f, 1,0.5f,  1,0.5f, 1,0,  1,0, 0,0 };
			case 'T': return new float[]{ 0,1, 1,1,  0.5f,1, 0.5f,0 };
			case 'U': return new float[]{ 0,1, 0,0,  0,0, 1,0,  1,0, 1,1 };
			case 'Y': return new float[]{ 0,1, 0.5f,0.5f,  1,1, 0.5f,0.5f,  0.5f,0.5f, 0.5f,0 };
		}
		// A character missing from the table draws nothing but still takes its slot in the width.
		return new float[0];
	}
}
