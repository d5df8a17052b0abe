/*
 * Draws an audio level ring as GL_LINES segments. createRing registers one line object with the
 * parent scene once. Each updateRing rewrites vertex positions from the inherited mValues, picks a
 * colour from colors by the average level, and pushes both onto that object.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class BarVisualizer extends AudioVisualizer {
	public BarVisualizer(SceneLoader parent){super(parent);}

	@Override
	public int visualTYpe() {
		return 0;
	}

	@Override
	public void createRing() {
		FloatBuffer tempBuffer = BaseWidgetInterface.makeFloatBuffer(mBuffer);

		// Built only once. Later calls return without touching the object, so updated vertices
		// reach it through setVertexArrayBuffer.
		if ( mRing == null ){
			Object3DData obj = new Object3DData(tempBuffer);
			obj.setDrawMode(GLES20.GL_LINES);
			obj.setFaces(new WavefrontLoader.Faces(0));
			obj.setColor(mCLR[0], mCLR[1], mCLR[2], mCLR[3]);
			obj.setLineWidth(Utils.getLineWidth(mParent.getActivity(),8.0f));
			obj.setPointSize(2.0f);
			obj.setClickable(false);
			obj.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
			mParent.preObject(obj);
			mRing = obj;
		}
	}

	@Override
	public void updateRing(float minRadius, float maxRadius, int frequency) {
		// Values are generated lazily on the first update.
		if ( mValues == null ){
			generateRing(minRadius, maxRadius, frequency);
		}
		int averageColorIndex = 0;

		float avg = 0.0f;
		synchronized (mValues) {
			if ( frequency > mValues.length ){
				frequency = mValues.length;
			}
			float radiusDiff = maxRadius - minRadius;
			// Only even indices are rewritten, and bufIdx = index*3 makes them even vertices. Odd
			// vertices keep their earlier positions, so each line joins a moving end to a fixed
			// one. Example: min 1, max 3 and value 0.5 give radius 2.
			for(int index = 0 ; index < frequency - 1 ; index+=2){
				float radius = minRadius + (mValues[index] * radiusDiff);

				int bufIdx = index * 3;

				mBuffer[bufIdx] = radius * mAngles[index*2 + 0];
				mBuffer[bufIdx+1] = radius * mAngles[index*2 + 1];
				avg += mValues[index];
			}

			avg = avg / (float)mValues.length;
			// Example: avg 0.5 with 8 colours gives index 4. avg 1.0 gives 8, which the check
			// below wraps to 0.
			averageColorIndex = (int)(avg * colors.length);
		}

		FloatBuffer tempBuffer = BaseWidgetInterface.makeFloatBuffer(mBuffer);

		if ( averageColorIndex >= colors.length ){
			averageColorIndex=0;
		}

		float[] clr = Utils.toFloatColor(colors[averageColorIndex]);

		if ( mRing == null ){
			createRing();
		}

		mRing.setColor(clr[0],clr[1],clr[2],clr[3]);
		mRing.setVertexArrayBuffer(tempBuffer);
	}
}
