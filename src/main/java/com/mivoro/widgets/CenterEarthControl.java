/*
 * Builds and animates a dashboard hub in an OpenGL scene. The hub has a point-cloud globe sampled
 * from a world-map bitmap, a wireframe sphere around it, a dotted torus, radial divider lines, a
 * red marker at the device's latitude and longitude, optional counter-rotating rings and a circle
 * of clickable image buttons. The constructor loads the colour and ring settings, turns each mesh
 * into a float buffer, wraps it in a scene object and registers it with the parent, then schedules
 * a grow-in animation. Each frame, onPreDrawFrame combines the rotation-vector readings and drag
 * input kept in gyro to spin the globe group and step its scale animation. A click highlights a
 * button, plays a sound, usually triggers an explosion, shrinks the globe and switches the
 * dashboard page three seconds later.
 */
package com.mivoro.widgets;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;
import com.jaldalor.cpuinformation.activity.Dashboard3DScene;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.util.Arrays;
import java.util.Random;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;
import org.andresoviedo.util.android.GLUtil;

/**
 * Every generate method leaves its mesh in the inherited m_vertexBuffer, and the next Object3DData
 * constructor reads it. Each generate call must therefore be followed by building its object
 * before another generate call overwrites the buffer.
 */
public class CenterEarthControl extends BaseWidgetInterface {

	/**
	 * Scene that receives every object; its activity is cast to Dashboard3DActivity, and the scene
	 * itself to Dashboard3DScene in the click handler.
	 */
	public SceneLoader mParent;
	/**
	 * Number of buttons placed on the circle; it must not exceed the length of mButtonRes, which
	 * is indexed by button position.
	 */
	public static final int mNumButtons = 10;
	/**
	 * Slot 0 holds the wireframe sphere; slots 1 and 2 are only rotated in onPreDrawFrame when
	 * non-null.
	 */
	public Object3DData[] mSpheres = new Object3DData[3];
	public Object3DData mRing, mSphere, mUserPos, mEarth, mTorus, mOuterRing, mOuterRing2, mDivider;
	public Object3DData[] mButtons = new Object3DData[mNumButtons];
	/**
	 * Scale change per unit of elapsed ratio applied to the globe, marker and wireframe: positive
	 * grows, negative shrinks, zero means no animation.
	 */
	public float mDeltaScale = 0;

	public float[] colorRed = new float[]{1f, 0f, 0.22265625f, 1f};

	public float[] mGlobalPos = {0f, 1.5f, 0f};

	public boolean mDisplayOuterRings = false;
	public boolean mEnableVRing = false;
	/**
	 * ARGB colour, replaced by the saved "main_color" preference in initializeValues.
	 */
	public int mMainColor = 0xffa2c439;
	public int[] mButtonRes1 = {R.drawable.android_info, R.drawable.battery_info, R.drawable.camera_info, R.drawable.chipset_info, R.drawable.device_info, R.drawable.jvm_info, R.drawable.memory_info, R.drawable.network_info, R.drawable.screen_info, R.drawable.sensor_info, R.drawable.storage_info, R.drawable.system_info, R.drawable.wifi_info};
	/**
	 * Drawable id for each button position; the id of the clicked button is passed to switchTo.
	 */
	public int[] mButtonRes = {R.drawable.system_info, R.drawable.chipset_info, R.drawable.battery_info, R.drawable.device_info, R.drawable.camera_info, R.drawable.network_info, R.drawable.wifi_info, R.drawable.memory_info, R.drawable.screen_info, R.drawable.sensor_info};

	/**
	 * Slots 0 to 2 hold the last accepted rotation-vector values, 3 to 5 those values scaled by
	 * 2/π, and slot 6 accumulates vertical drag from processRotate. onPreDrawFrame reads slots 3
	 * and 6.
	 */
	public float[] gyro = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
	/**
	 * Starts at -1 so the first click always picks the plain explosion; later clicks pick 0, 1 or
	 * 2 at random.
	 */
	public int mRandomBang = -1;

	public CenterEarthControl(SceneLoader parent) {
		mParent = parent;
		// Must run before any mesh exists. applySettings then only stores the colour and ring flag
		// and returns at its mEarth null check, so the objects below are created with the saved
		// colour.
		initializeValues();
		float[] rgbaC = Utils.toFloatColor(mMainColor);
		for(int i=0;i<mNumButtons;i++) {
			mButtons[i] = generateButton(3.0f,i,mNumButtons);
			mParent.addObject(mButtons[i]);
		}
		generateEarth(1.1f, 128, 64);
		mEarth = new Object3DData(m_vertexBuffer);

		mEarth.setDrawMode(GLES20.GL_POINTS);
		mEarth.setFaces(new WavefrontLoader.Faces(0));
		// The globe is drawn slightly darker than the main colour, with red and blue lowered by
		// 0.1.
		mEarth.setColor(rgbaC[0]-0.1f,rgbaC[1],rgbaC[2]-0.1f,rgbaC[3]);
		mEarth.setPointSize(Utils.getLineWidth(mParent.getActivity(), 6f));
		mEarth.setClickable(false);
		mEarth.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);

		GLES20.glLineWidth(2.0f);

		parent.addObject(mEarth);

		float[] rotation;

		//-90 is x rotation
		generateSphereCoords(1.05f, 12, 12,3);
		mSpheres[0] = new Object3DData(m_vertexBuffer);

		mSpheres[0].setDrawMode(GLES20.GL_LINES);
		mSpheres[0].setFaces(new WavefrontLoader.Faces(0));
		mSpheres[0].setColor(rgbaC[0], rgbaC[1], rgbaC[2], rgbaC[3]);
		mSpheres[0].setLineWidth(1f);
		mSpheres[0].setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
		mSpheres[0].setClickable(false);
		parent.addObject(mSpheres[0]);
		rotation = mSpheres[0].getRotation();
		// Starting tilt and spin. onPreDrawFrame overwrites rotation[0] each frame and keeps
		// decreasing rotation[2] from this 180.
		rotation[0] = -90;
		rotation[2] = 180;
		mSpheres[0].setRotation(rotation);

		// mDisplayOuterRings is false here, so no rings exist after construction; they are created
		// only when applySettings is later called with the ring flag enabled.
		generateOuterRings(mDisplayOuterRings);

		generateDivider(2.3f, 3.2f, 10);
		mDivider = new Object3DData(m_vertexBuffer);
		mDivider.setDrawMode(GLES20.GL_LINES);
		mDivider.setColor(rgbaC[0], rgbaC[1], rgbaC[2], rgbaC[3]);
		mDivider.setFaces(new WavefrontLoader.Faces(0));
		mDivider.setLineWidth(Utils.getLineWidth(mParent.getActivity(), 12f));
		mDivider.setClickable(false);
		mDivider.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
		parent.addObject(mDivider);

		generateTorus(1.6f, 0.2f, 12, 10);
		mTorus = new Object3DData(m_vertexBuffer);
		mTorus.setDrawMode(GLES20.GL_POINTS);
		mTorus.setFaces(new WavefrontLoader.Faces(0));
		mTorus.setColor(rgbaC[0],rgbaC[1],rgbaC[2],rgbaC[3]);
		mTorus.setPointSize(9f);
		mTorus.setClickable(false);
		mTorus.setGlobalPosition(mGlobalPos[0],mGlobalPos[1],mGlobalPos[2]);
		parent.addObject(mTorus);

		Dashboard3DActivity dActivity = (Dashboard3DActivity) mParent.getActivity();
		generateUserPos(1.0f, (float)dActivity.getLat(),(float)dActivity.getLon());
		mUserPos = new Object3DData(m_vertexBuffer);
		mUserPos.setDrawMode(GLES20.GL_POINTS);
		mUserPos.setPointSize(10f);
		mUserPos.setColor(colorRed);
		mUserPos.setClickable(false);
		mUserPos.setGlobalPosition(mGlobalPos[0],mGlobalPos[1],mGlobalPos[2]);

		parent.addObject(mUserPos);

		// Starts the grow-in 500 ms later on the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeIn();
			}
		}, 500);

	}

	/**
	 * True when the values differ by more than 0.02, so smaller sensor changes are ignored.
	 */
	private boolean delta(float val1, float val2) {
		return (Math.abs(val1-val2)>0.02);
	}

	private Object3DData generateButton(float radius, int pos, int maxPos) {
		float x,y;

		double mult = Math.PI/180;
		// Angle in radians: pos times the even spacing, plus a quarter turn so position 0 sits
		// straight above the centre. With 10 buttons the spacing is 36°, so pos 1 is at 126°,
		// giving x ≈ -1.76 and y ≈ 2.43 at radius 3.
		double angle = (float)(pos * mult * (360f/maxPos)) + (float)(Math.PI/2);
		x = (float)(radius*Math.cos(angle));
		y = (float)(radius*Math.sin(angle));

		Object3DData mButton = createSprite(mParent.getActivity(), mButtonRes[pos]);

		mButton.setGlobalPosition(mGlobalPos[0]+x,mGlobalPos[1]+y,mGlobalPos[2]);
		mButton.setScale(0.5f, 0.5f, 1.0f);
		mButton.setColor(Utils.toFloatColor(mMainColor));
		mButton.setOnClickListener(new Object3DData.OnClickListener() {
			@Override
			public void onClickListener(final Object3DData mSelf, float[] coord) {
				//Change color
				float[] rgbaC = Utils.toFloatColor(mMainColor);
				Utils.clickSound(mParent.getGLView());
				// A button counts as selectable only when its red channel still equals the main
				// colour's red, meaning it is not already highlighted.
				boolean isClickable = mSelf.getColor()[0]==rgbaC[0];
				int indexSelf=-1;
				// Resets every button to the main colour and finds the clicked one by identity;
				// indexSelf maps it back to its drawable id.
				for(int i=0;i < mNumButtons;i++) {
					if(mButtons[i]==mSelf) {
						indexSelf = i;
					}
					if(mButtons[i]!=null) mButtons[i].setColor(Utils.toFloatColor(mMainColor));
				}
				if(isClickable) {
					mSelf.setColor(1.0f,0.8f,0.3f,1f);
				}

				final int iButtonID = mButtonRes[indexSelf];

				// The page switch waits 3000 ms so the shrink animation and the sound can play
				// first.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						Utils.stopSound();
						((Dashboard3DActivity)mParent.getActivity()).switchTo(iButtonID);
					}
				}, 3000);

				fadeOut();

				Dashboard3DScene scene = (Dashboard3DScene)mParent;
				if(mRandomBang < 0) {
					mRandomBang = 0;
				} else {
					mRandomBang = new Random().nextInt(3);
				}
				// The gear sound plays without an explosion
				switch(mRandomBang) {
					case 2: Utils.playSound(mParent.getGLView().getContext(), R.raw.gear,75);return;
					case 1: Utils.playSound(mParent.getGLView().getContext(), R.raw.explosion_two,100);break;
					case 0: Utils.playSound(mParent.getGLView().getContext(), R.raw.explosion,75);break;
					default: return;
				}
				// The explosion is centred at half the button's offset, for example (-0.88, 1.21,
				// 0) for position 1.
				scene.triggerExplosion(x/2,y/2,0f);
			}
		});
		return mButton;
	}

	/**
	 * Builds GL_LINES data with one vertex at radius inner and one at radius outter for each of
	 * pointCount evenly spaced angles, all at z = 0, so each pair draws one spoke. The array holds
	 * exactly pointCount*6 floats.
	 */
	private void generateDivider(float inner, float outter, int pointCount) {
		float w = 1.0f;
		float c = 360f/pointCount;
		float xThis, yThis;
		float angle = 0f;
		float deltaAngle = 0f;
		double mult = Math.PI/180;
		int idxCounter = 0;
		float coords[] = new float[pointCount*3*2]; //Allow storage of x,y,z coordinates
		for(int i=0;i<pointCount;i++) {
			angle = (float)((w*i)*mult*c) + deltaAngle;
			xThis = (float)(inner*Math.cos(angle));
			yThis = (float)(inner*Math.sin(angle));

			coords[idxCounter++] = xThis;
			coords[idxCounter++] = yThis;
			coords[idxCounter++] = 0.0f;

			xThis = (float)(outter*Math.cos(angle));
			yThis = (float)(outter*Math.sin(angle));

			coords[idxCounter++] = xThis;
			coords[idxCounter++] = yThis;
			coords[idxCounter++] = 0.0f;
		}

		m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(coords);
	}

	/**
	 * Scales the map to w by h pixels and turns each qualifying pixel into a point on a sphere of
	 * the given radius; column i sets the azimuth and row j the polar angle.
	 */
	private void generateEarth(float radius, int w, int h) {
		int i,j,idx=0;
		Bitmap bmpEarth = GLUtil.loadBitmap(mParent.getGLView().getContext(), R.drawable.earthmap);
		Bitmap bmp2 = Bitmap.createScaledBitmap(bmpEarth,w,h,false);
		float longit, latit;
		float mult = (float)(Math.PI/180);
		bmpEarth.recycle();
		int width=bmp2.getWidth();
		int height=bmp2.getHeight();
		float coords[] = new float[width*height*3]; //Allow storage of x,y,z coordinates
		for(i=0;i<width;i++) {
			// longit runs from 360 at column 0 downward; 180 is added when converting, so column 0
			// lands at azimuth 540, which is 180°.
			longit=180.0f*2*(1.0f-(float)i/width);
			for(j=0;j<height;j++) {
				// Simplifies to 180*j/height, the polar angle from +z: row 0 is the pole, and row
				// 32 of 64 is 90°, the equator plane.
				latit=90.0f-(90.0f-(180.0f*1.0f/height)*j);
				int pixel = bmp2.getPixel(i,j);
				// Only dark pixels of the map become points
				if(pixel<-986896) {
					coords[idx++] = (float) (radius * Math.sin(latit * mult) * Math.cos((180f + longit) * mult));
					coords[idx++] = (float) (radius * Math.sin(latit * mult) * Math.sin((180f + longit) * mult));
					coords[idx++] = (float) (radius * Math.cos(latit * mult));
				}
			}
		}

		// Only idx floats were written, so the array is trimmed to the kept points.
		m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(Arrays.copyOf(coords,idx));
	}

	/**
	 * Builds a closed polygon at radius inner as GL_LINES pairs, for 12 points p0, p1, p1, p2, …
	 * p11, p11, p0.
	 */
	private void generateOuterRing(float inner, int pointCount) {
		float w = 1.0f;
		float c = 360f/pointCount;
		float xThis, yThis;
		double mult = Math.PI/180;
		int idxCounter = 0;
		float angle = 0f;
		float deltaAngle = 0f;
		// Sized exactly: 3 floats for the first point, 6 for each later one and 3 for the closing
		// copy of p0 add up to pointCount*6.
		float coords[] = new float[pointCount*3*2]; //Allow storage of x,y,z coordinates
		for(int i=0;i<pointCount;i++) {
			angle = (float)((w*i)*mult*c) + deltaAngle;
			xThis = (float)(inner*Math.cos(angle));
			yThis = (float)(inner*Math.sin(angle));

			coords[idxCounter++] = xThis;
			coords[idxCounter++] = yThis;
			coords[idxCounter++] = 0.0f;

			// Repeat the point so it also starts the next line segment
			if(i >= 1) {
				coords[idxCounter] = coords[idxCounter - 3];
				idxCounter++;
				coords[idxCounter] = coords[idxCounter - 3];
				idxCounter++;
				coords[idxCounter++] = 0.0f;
			}
		}

		coords[idxCounter++] = coords[0];
		coords[idxCounter++] = coords[1];
		coords[idxCounter++] = 0.0f;

		m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(coords);
	}

	/**
	 * Creates both rings only on the first call with bDisplay true, at radii 2.2 and 2.35. Later
	 * calls only change visibility, so the rings are never rebuilt or added to the scene twice.
	 */
	private void generateOuterRings(boolean bDisplay) {
		float[] rgbaC;
		if(mOuterRing==null&&bDisplay) {
			rgbaC = Utils.toFloatColor(mMainColor);
			generateOuterRing(2.2f, 12);
			mOuterRing = new Object3DData(m_vertexBuffer);
			mOuterRing.setDrawMode(GLES20.GL_LINES);
			mOuterRing.setColor(rgbaC[0], rgbaC[1], rgbaC[2], rgbaC[3]);
			mOuterRing.setFaces(new WavefrontLoader.Faces(0));
			mOuterRing.setLineWidth(6f);
			mOuterRing.setClickable(false);
			mOuterRing.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
			mParent.addObject(mOuterRing);

			generateOuterRing(2.35f, 12);
			mOuterRing2 = new Object3DData(m_vertexBuffer);
			mOuterRing2.setDrawMode(GLES20.GL_LINES);
			mOuterRing2.setColor(rgbaC[0], rgbaC[1], rgbaC[2], rgbaC[3]);
			mOuterRing2.setFaces(new WavefrontLoader.Faces(0));
			mOuterRing2.setLineWidth(4f);
			mOuterRing2.setClickable(false);
			mOuterRing2.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);
			mParent.addObject(mOuterRing2);
		}
		if(mOuterRing!=null) {
			mOuterRing.setVisible(bDisplay);
			mOuterRing2.setVisible(bDisplay);
		}
	}

	/**
	 * Builds a wire sphere as GL_LINES from rows+1 rings of cols points, each ring closed on its
	 * first point. Mode 1 returns only the rings, mode 2 only the meridians, and mode 3 doubles
	 * the array and stores the meridians after the rings.
	 */
	private void generateSphereCoords(float r, int rows, int cols, int mode) {
		int i,j,idx=0;
		int verticesSize = 3*cols*(rows+1)*2; //coordinates + amount of triangles.
		if(mode==3) {
			verticesSize = 2*verticesSize;
		}
		float[] vertices = new float[verticesSize];
		float[] patchVertices;
		if(mode==3) {
			patchVertices = vertices;
		} else {
			patchVertices = new float[verticesSize];
		}
		// A ring stores its first point, then every later point twice, so it ends 6*cols-3 floats
		// after its start. Stepping back that far from idx reaches the ring's first point, which
		// closes it; with 12 columns the step is 69.
		int rowAddition = 3*(cols-1)*2+3;

		float x,y,z,u,v;
		for (i=0;i<=rows;i++) {
			boolean bFirst = true;
			for (j=0;j<cols;j++) {
				u = (float) (i * Math.PI / rows);
				v = (float) (j * 2 * Math.PI / cols);
				x = (float) Math.cos(v) * r * (float) Math.sin(u);
				y = (float) Math.sin(v) * r * (float) Math.sin(u);
				z = r * (float) Math.cos(u);

				//triangleStrips
				vertices[idx++] = x;
				vertices[idx++] = y;
				vertices[idx++] = z;
				if (!bFirst) {
					vertices[idx] = vertices[idx-3];
					idx++;
					vertices[idx] = vertices[idx-3];
					idx++;
					vertices[idx] = vertices[idx-3];
					idx++;
				}
				bFirst = false;
			}
			// Each ring then occupies exactly 6*cols floats.
			vertices[idx] = vertices[idx-rowAddition];
			idx++;
			vertices[idx] = vertices[idx-rowAddition];
			idx++;
			vertices[idx] = vertices[idx-rowAddition];
			idx++;
		}

		if(mode==1) {
			m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(vertices);
		} else {
			// Mode 3 appends the column strips after the row strips in the same array
			if (mode == 2) {
				idx = 0;
			} else {
				idx = verticesSize / 2;
			}
			// rowStride is one ring's length in floats. 6*i lands on point i of a ring, and for i
			// ≥ 1 on its duplicate copy, which holds the same values. The new rowAddition,
			// 6*rows+3, steps back to a meridian's first point to join its end to it.
			int rowStride = rowAddition + 3;
			rowAddition = 3 * rows * 2 + 3;
			for (i = 0; i < cols; i++) {
				boolean bFirst = true;
				for (j = 0; j <= rows; j++) {
					int pos = rowStride * j + 3 * i * 2;
					if (j == 1 && i == 0) pos -= 3;

					patchVertices[idx++] = vertices[pos++];
					patchVertices[idx++] = vertices[pos++];
					patchVertices[idx++] = vertices[pos++];
					if (!bFirst) {
						patchVertices[idx] = patchVertices[idx - 3];
						idx++;
						patchVertices[idx] = patchVertices[idx - 3];
						idx++;
						patchVertices[idx] = patchVertices[idx - 3];
						idx++;
					}
					bFirst = false;
				}
				patchVertices[idx] = patchVertices[idx - rowAddition];
				idx++;
				patchVertices[idx] = patchVertices[idx - rowAddition];
				idx++;
				patchVertices[idx] = patchVertices[idx - rowAddition];
				idx++;

			}
			m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(patchVertices);
		}
	}

	/**
	 * Converts degrees to one point on a sphere of radius r, with polar angle 90-lat from +z and
	 * azimuth 540-lon. For lat 0, lon 0 that is 90° and 540°, giving (-r, 0, 0).
	 */
	private void generateUserPos(float r, float lat, float lon) {
		float x,y,z;
		float mult = (float)(Math.PI/180);
		float polar = (90f-lat);
		float azimuth = (360f-lon)+180f;
		x = (float) (r * Math.sin(polar * mult) * Math.cos(azimuth * mult));
		y = (float) (r * Math.sin(polar * mult) * Math.sin(azimuth * mult));
		z = (float) (r * Math.cos(polar * mult));
		float[] ra = new float[3];
		ra[0] = x;
		ra[1] = y;
		ra[2] = z;
		m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(ra);
	}

	/**
	 * Keeps the field defaults when a key is absent.
	 */
	private void initializeValues() {
		final SharedPreferences mPerfs = PreferenceManager.getDefaultSharedPreferences(mParent.getGLView().getContext());
		mMainColor = mPerfs.getInt("main_color", mMainColor);
		mEnableVRing = mPerfs.getBoolean("enable_vring", mEnableVRing);

		applySettings(mMainColor, mEnableVRing);
	}

	/**
	 * Max is checked first, so when min exceeds max the result is min.
	 */
	private float limitTo(float num, float min, float max) {
		float result = num;
		if(result > max) {
			result = max;
		}
		if(result < min) {
			result = min;
		}
		return result;
	}

	/**
	 * Stores the settings and, once the meshes exist, recolours them all and creates or hides the
	 * outer rings to match the flag. The globe gets the plain colour here, not the darker shade
	 * used at construction.
	 */
	public void applySettings(int iColor, boolean enableVR) {
		float[] rgbaC;
		mMainColor = iColor;
		mEnableVRing = enableVR;

		rgbaC = Utils.toFloatColor(mMainColor);

		if(mEarth==null) return;

		mEarth.setColor(rgbaC[0],rgbaC[1],rgbaC[2],rgbaC[3]);
		mSpheres[0].setColor(rgbaC);

		generateOuterRings(mEnableVRing);
		if(mOuterRing!=null) {
			mOuterRing.setColor(rgbaC);
			mOuterRing2.setColor(rgbaC);
		}
		mTorus.setColor(rgbaC);
		mDivider.setColor(rgbaC);

		for(int i=0;i<mButtons.length;i++) {
			mButtons[i].setColor(rgbaC);
		}
	}

	/**
	 * Zeroes the globe and marker rotation, sets the wireframe's scale to zero and makes
	 * mDeltaScale positive. onPreDrawFrame then raises the globe's scale to 1 and copies it to the
	 * marker and wireframe.
	 */
	public void fadeIn() {
		float[] rotation = {0f, 0f, 0f};
		mUserPos.setRotation(rotation);
		mEarth.setRotation(rotation);
		mSpheres[0].setScale(rotation);
		mDeltaScale = 0.006f;
	}

	/**
	 * Sets the wireframe's scale to 1 and makes mDeltaScale negative, so the shared scale shrinks
	 * to 0.
	 */
	public void fadeOut() {
		float[] rotation = {1f, 1f, 1f};
		mUserPos.setRotation(rotation);
		mEarth.setRotation(rotation);
		mSpheres[0].setScale(rotation);
		mDeltaScale = -0.006f;
	}

	/**
	 * Walks rows main angles phi by columns tube angles theta and writes two points per step, one
	 * at the current angles and one at the next. The array filled by the torus-surface formula
	 * becomes m_vertexBuffer. The other array reduces to (slope-innerRadius) times cosθ·cosφ,
	 * cosθ·sinφ and sinθ, and becomes m_normalBuffer.
	 */
	public void generateTorus(float radius, float innerRadius, int rows, int columns) {
		// Generate the torus.
		double mainSegmentDelta;
		double tubeSegmentDelta;
		columns = Math.min(columns, 999);
		rows = Math.min(rows, 999);
		float slope = 1.5f*innerRadius;
		mainSegmentDelta = 2 * Math.PI / rows;
		tubeSegmentDelta = 2 * Math.PI / columns;
		// Allows 12 floats per cell. The loops take about rows+1 by columns+1 steps of 6 floats
		// each, roughly 858 of 1440 for the 12 by 10 call.
		int vertexCount = 3*columns*rows*4;
		float[] positions = new float[vertexCount];
		float[] normals = new float[vertexCount];
		int idxN = 0;
		int idxP = 0;
		for (double phi = 0; phi < 2 * Math.PI + mainSegmentDelta; phi += mainSegmentDelta) {
			for (double theta = 0; theta < 2 * Math.PI + tubeSegmentDelta; theta += tubeSegmentDelta) {
				// Calculate and store the position.
				positions[idxP++] = (float) ((radius + slope * Math.cos(theta)) * Math.cos(phi) - (radius + Math.cos(theta) * innerRadius) * Math.cos(phi));
				positions[idxP++] = (float) ((radius + slope * Math.cos(theta)) * Math.sin(phi) - (radius + Math.cos(theta) * innerRadius) * Math.sin(phi));
				positions[idxP++] = (float) (Math.sin(theta)*slope-Math.sin(theta) * innerRadius);
				// Calculate and store the normal.
				normals[idxN++] = (float) ((radius + Math.cos(theta) * innerRadius) * Math.cos(phi));
				normals[idxN++] = (float) ((radius + Math.cos(theta) * innerRadius) * Math.sin(phi));
				normals[idxN++] = (float) (Math.sin(theta) * innerRadius);
				// Calculate and store the position.
				positions[idxP++] = (float) ((radius + slope * Math.cos(theta + tubeSegmentDelta)) * Math.cos(phi + mainSegmentDelta) - (radius + Math.cos(theta + tubeSegmentDelta) * innerRadius) * Math.cos(phi + mainSegmentDelta));
				positions[idxP++] = (float) ((radius + slope * Math.cos(theta + tubeSegmentDelta)) * Math.sin(phi + mainSegmentDelta) - (radius + Math.cos(theta + tubeSegmentDelta) * innerRadius) * Math.sin(phi + mainSegmentDelta));
				positions[idxP++] = (float) (Math.sin(theta + tubeSegmentDelta) * slope-Math.sin(theta + tubeSegmentDelta) * innerRadius);
				// Calculate and store the normal.
				normals[idxN++] = (float) ((radius + Math.cos(theta + tubeSegmentDelta) * innerRadius) * Math.cos(phi + mainSegmentDelta));
				normals[idxN++] = (float) ((radius + Math.cos(theta + tubeSegmentDelta) * innerRadius) * Math.sin(phi + mainSegmentDelta));
				normals[idxN++] = (float) (Math.sin(theta + tubeSegmentDelta) * innerRadius);
			}
		}
		// Trims to what was written plus three unwritten, and so zero, floats.
		normals = Arrays.copyOf(normals,idxN+3);
		positions = Arrays.copyOf(positions,idxP+3);
		m_vertexBuffer = BaseWidgetInterface.makeFloatBuffer(normals);
		m_normalBuffer = BaseWidgetInterface.makeFloatBuffer(positions);
	}


	@Override
	public void onPreDrawFrame(long elapsedTime) {
		// At elapsedTime 15 the ratio is 1.
		float elapsedRatio = (elapsedTime/15.0f);
		if(mSpheres[0]!=null) {
			float[] rotation = mSpheres[0].getRotation();
			// Pitch is the sensor term plus the accumulated drag: gyro[3] of 0.5 with no drag
			// gives -90+90 = 0.
			rotation[0] = -90f+180f*gyro[3]+gyro[6];

			if(rotation[0]<0) rotation[0] += 360f;
			if(rotation[0]>360f) rotation[0] -= 360f;
			// Spins about 0.14° per unit of ratio and wraps values below zero back up past 360.
			rotation[2] = rotation[2] - ( elapsedRatio *50f/360f);
			if(rotation[2] < 0f) {
				rotation[2] = 360f + rotation[2];
			}

			// One rotation array goes to the marker, globe and wireframe, so the three stay
			// aligned.
			if(mUserPos!=null) mUserPos.setRotation(rotation);
			if(mEarth!=null) mEarth.setRotation(rotation);
			mSpheres[0].setRotation(rotation);

			if(mDeltaScale!=0) {
				float[] scale = mEarth.getScale();
				// Clamping lets the scale reach exactly 1 or 0, which the checks below need to
				// stop the animation. At 0.006 per unit, a full fade takes about 167 units.
				scale[0] = limitTo((scale[0] + mDeltaScale * elapsedRatio), 0.0f, 1.0f);
				scale[1] = scale[0];
				scale[2] = scale[0];
				if(mUserPos!=null) mUserPos.setScale(scale);
				if(mEarth!=null) mEarth.setScale(scale);
				if(mSpheres[0]!=null) mSpheres[0].setScale(scale);

				if((mDeltaScale > 0) && (scale[0]==1f)) {
					mDeltaScale = 0;
				}
				if((mDeltaScale < 0) && (scale[0]==0f)) {
					mDeltaScale = 0;
				}
			}
		}

		if(mSpheres[1]!=null) {
			float[] rotation = mSpheres[1].getRotation();
			float rotX = rotation[0] + elapsedRatio *60f/160f;
			float rotY = rotation[1] + elapsedRatio *100f/160f;
			float rotZ = rotation[2] + elapsedRatio *40f/160f;
			mSpheres[1].setRotation(rotX, rotY, rotZ);
		}

		if(mSpheres[2]!=null) {
			float[] rotation = mSpheres[2].getRotation();
			float rotX = rotation[0] + elapsedRatio *100f/160f;
			float rotY = rotation[1] + elapsedRatio *40f/160f;
			float rotZ = rotation[2] + elapsedRatio *60f/160f;
			mSpheres[2].setRotation(rotX, rotY, rotZ);
		}

		if(mOuterRing!=null) {
			// The two rings turn about z in opposite directions, about 0.28° per unit of ratio.
			float rotZ = mOuterRing.getRotation()[2] + elapsedRatio *100f/360f;
			mOuterRing.setRotation(0f, 0f, rotZ);
		}

		if(mOuterRing2!=null) {
			float rotZ = mOuterRing2.getRotation()[2] - elapsedRatio *100f/360f;
			mOuterRing2.setRotation(0f, 0f, rotZ);
		}
	}

	/**
	 * Horizontal drag changes yaw directly. Vertical drag goes into gyro[6], which onPreDrawFrame
	 * adds to the pitch every frame. A difference of 36 turns the group by 6°.
	 */
	public void processRotate(float xDiff, float yDiff) {
		float[] rotation;
		if(mSpheres[0]!=null) {
			rotation = mSpheres[0].getRotation();
			gyro[6] = gyro[6] - ( yDiff *60f /360f);
			rotation[1] = rotation[1] - ( xDiff *60f /360f);

			if(mUserPos!=null) mUserPos.setRotation(rotation);
			if(mEarth!=null) mEarth.setRotation(rotation);
			mSpheres[0].setRotation(rotation);
		}
	}

	/**
	 * Only rotation-vector events count. The scaled copy is 2/π times the value, so 0.5 becomes
	 * about 0.318, which onPreDrawFrame turns into about 57° of pitch.
	 */
	public void sensorChanged(SensorEvent event)  {
		if(event.sensor.getType()== Sensor.TYPE_ROTATION_VECTOR) {

			if(delta(gyro[0], event.values[0])) {
				gyro[0]=event.values[0];
				gyro[3]=(gyro[0] * 2) / (float) Math.PI;
			}

			if(delta(gyro[1], event.values[1])) {
				gyro[1]=event.values[1];
				gyro[4]=(gyro[1] * 2) / (float) Math.PI;
			}

			if(delta(gyro[2], event.values[2])) {
				gyro[2]=event.values[2];
				gyro[5]=(gyro[2] * 2) / (float) Math.PI;
			}

		}
	}

}
