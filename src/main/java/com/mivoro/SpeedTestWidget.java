package com.mivoro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.jaldalor.cpuinformation.R;

/**
 * An analog progress bar made of a bunch of different styles
 * <ul>
 * <li>STYLE_PROGRESS</li> a standard progress bar
 * <li>STYLE_PULSING</li> a pulsing progress bar
 * <li>STYLE_DUAL_PROGRESS</li>
 * <li>STYLE_SPEED</li>
 * <li>STYLE_DUAL_SPEED</li>
 * </ul>
 */
public class SpeedTestWidget extends CircularProgress {

	/** The widget style represented by a simple progress bar */
	public static final int STYLE_PROGRESS = 0;
	/** The widget style represented by a pulsing progress bar */
	public static final int STYLE_PULSING = 1;
	/** The widget style represented by a double progress bar */
	public static final int STYLE_DUAL_PROGRESS = 2;
	/** The widget style drawn like {@link #STYLE_PROGRESS} */
	public static final int STYLE_SPEED = 3;
	/** The widget style represented by an analog gauge with two needles */
	public static final int STYLE_DUAL_SPEED = 4;

	/** The selected style for this widget */
	public int mStyle = STYLE_PROGRESS;

	public int mColorNeutral = 0xFFDDDDDD;
	public int mColorDownload = 0xFFFF4444;
	public int mColorUpload = 0xFF4444FF;

	public static int NR_OF_MINOR_STEPS = 3;
	public static int NR_OF_MAJOR_STEPS = 11;
	public static int ENDING_ANGLE = 300;
	public static int STARTING_ANGLE = 60;

	public float mInnerRatio = 0.8F;

	public Paint mPaintDown = new Paint(), mPaintUp = new Paint();

	public Paint mTextPaint = new Paint();

	public Paint mGradientPaint = new Paint();
	public Paint mPulsingPaint = new Paint();

	public RectF mIBounds = new RectF(0, 0, 100, 100),
			mIOuterBounds = new RectF(0, 0, 100, 100),
			mIInnerBounds = new RectF(0, 0, 100, 100);

	public float mDownProgress = 0.0F;
	public float mUpProgress = 0.0F;
	public double mDownloadRate = 0;
	public double mUploadRate = 0;

	public int mPulsing = 0;
	public int mPulsingDelta = 1;
	public float MIN_RATE = 1024.0F * 256.0F;
    public float MAX_RATE = 256.0F * 1024.0F * 1024.0F;

	public SpeedTestWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mColorNeutral = context.getResources().getColor(R.color.text_color_info);

		// (note that ViewTreeObserver is used to ensure that getWidth() returns a non-zero value)
		final RelativeLayout rl = findViewById(R.id.cp_layout);
		ViewTreeObserver vto = rl.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this::initData);
	}

	private void drawGauge(Canvas c) {
		Point dim = getDimensions();
		// Canvas angles run clockwise from 3 o'clock. Adding 90 makes STARTING_ANGLE count from 6
		// o'clock, so the dial runs from 150 to 390 degrees and leaves a gap at the bottom.
		float start = STARTING_ANGLE + 90.0F;
		float sweep = (ENDING_ANGLE - STARTING_ANGLE);

		float radius = dim.x / 2.0F;
		/*
		 * draw gauge background
		 */
		mPaint.setStrokeWidth(0.1F * mWidth);
		// A start and sweep of 360 draw a full ring.
		c.drawArc(mOuterBounds, 360.0F, 360.0F, false, mPaint);
		/*
		 * draw all gauge ticks (major and minor)
		 */
		int ticks = (NR_OF_MAJOR_STEPS - 1) * NR_OF_MINOR_STEPS + NR_OF_MAJOR_STEPS;
		// Minor ticks run from 0.9 to 1.0 of the radius. The thicker major ticks drawn next, from
		// 0.8, cover the minor ticks at the same angles.
		drawTicks(c, mPaint, ticks, start, sweep, radius, radius * 0.9F);
		// draw major gauge ticks
		mPaint.setStrokeWidth(0.3F * mWidth);
		drawTicks(c, mPaint, NR_OF_MAJOR_STEPS, start, sweep, radius, radius * 0.8F);
		/*
		 * draw ticks text
		 */
		drawText(c, mTextPaint, start, sweep, radius);
	}

	/**
	 * Draw a gradient border
	 */
	private void drawGradient(Canvas c) {
		// Widened by 2 degrees and started 1 degree earlier, so the border overhangs each end of
		// the dial by one degree.
		float sweep = (ENDING_ANGLE - STARTING_ANGLE) + 2;
		Point dim = getDimensions();
		float density = getContext().getResources().getDisplayMetrics().density;
		float ratio = 0.7F;
		int strokeWidth = (int) ((mWidth / 2.0F) * (density * ratio)); // the dimension where the drawing shall happen
		RectF rect = new RectF(strokeWidth, strokeWidth, dim.x
				- strokeWidth, dim.y - strokeWidth);

		/*
		 * draw gradient border
		 */
		c.drawArc(rect, 90 + STARTING_ANGLE - 1, sweep, false, mGradientPaint);
	}

	private void drawProgress(Canvas c, float progress, Paint p, RectF rect, RectF bg, RectF bg2) {
		// draw color gauge background
		p.setStrokeWidth(mWidth);

		// Progress in percent, drawn clockwise from 12 o'clock. For example, 50 gives a 180 degree
		// arc.
		c.drawArc(rect, 270.0F, (progress / 100.0F) * 360.0F, false, p);
		p.setStrokeWidth(0.1F * mWidth);
		c.drawArc(bg, 360.0F, 360.0F, false, p);
		c.drawArc(bg2, 360.0F, 360.0F, false, p);
	}

	private void drawPulsing(Canvas c) {
		Point dim = getDimensions();
		int x = (int) (dim.x / 2.0F);
		int y = (int) (dim.y / 2.0F);
		int radius = x > y ? y : x;
		// mPulsing bounces between 0 and 25, one step per refresh, so a full fade cycle takes
		// about 50 refreshes.
		mPulsing += mPulsingDelta;
		if (mPulsing >= 25 || mPulsing <= 0)
			mPulsingDelta *= -1;
		// Example: mPulsing 10 gives alpha 102.
		int alpha = (int) ((mPulsing / 25.0F) * 255.0F);

		mPulsingPaint.setAlpha(alpha);
		c.drawCircle(x, y, radius, mPulsingPaint);
	}

	private void drawRate(Canvas c, double rate, Paint p, boolean long_needle) {
		Point dim = getDimensions();
		float sweep = (ENDING_ANGLE - STARTING_ANGLE);

		float radius = dim.x / 2.0F;
		float centerX = dim.x / 2.0F;
		float centerY = dim.y / 2.0F;

		float rangle = STARTING_ANGLE + 90.0F + getAngleFromRate((float) rate, sweep);
		// The two needle lengths tell download (long) from upload (short).
		float radius2 = radius * (long_needle ? 0.7F : 0.5F);
		rangle = rangle * (float) Math.PI / 180.0F;

		p.setStrokeWidth(0.3F * mWidth);
		c.drawLine(centerX, centerY, centerX + (float) Math.cos(rangle) * radius2,
				centerY + (float) Math.sin(rangle) * radius2, p);
	}

	private void drawText(Canvas c, Paint p, float start, float sweep, float radius) {
		float radius2 = radius * 0.5F;
		float x = radius - radius2;
		float y = radius2 + x;
		// The labels double from "256k", which matches MIN_RATE (256 * 1024). NR_OF_MAJOR_STEPS
		// must stay at or below the 13 entries here.
		String[] values = { "256k", "512k", "1M", "2M", "4M", "8M", "16M", "32M", "64M", "128M", "256M", "512M", "1G" };
		// Uses the same spacing as the major ticks, so each label sits beside its tick.
		float incr = sweep / (NR_OF_MAJOR_STEPS - 1);
		for (int i = 0; i < NR_OF_MAJOR_STEPS; i++) {
			float sx = start + i * incr;
			sx = sx * (float) Math.PI / 180.0F;
			float deltaX = (float) Math.cos(sx);
			float deltaY = (float) Math.sin(sx);
			float textX = deltaX * radius2 + y;
			float textY = y + deltaY * radius2;
			c.drawText(values[i], textX, textY, p);
		}
	}

	/**
	 * Draws ticks along an arc<br/>
	 * 
	 * @param c
	 * @param p
	 * @param count
	 *            number of ticks to be drawn
	 * @param start
	 *            staring angle in degrees
	 * @param sweep
	 *            sweep agle
	 * @param radius
	 *            radius of drawing
	 * @param radius2
	 *            radius of line end's center
	 */
	private void drawTicks(Canvas c, Paint p, int count, float start, float sweep, float radius, float radius2) {
		// count must be at least 2; with 1 the divisor is zero. With 11 major and 3 minor steps
		// this draws 10 * 3 + 11 = 41 ticks, 240 / 40 = 6 degrees apart.
		float incr = sweep / (count - 1);
		for (int i = 0; i < count; i++) {
			float sx = start + i * incr;
			sx = sx * (float) Math.PI / 180.0F;
			float cos = (float) Math.cos(sx);
			float sin = (float) Math.sin(sx);
			float startX = cos * radius2 + radius;
			float startY = sin * radius2 + radius;

			float stopX = cos * radius + radius;
			float stopY = sin * radius + radius;
			c.drawLine(startX, startY, stopX, stopY, p);
		}
	}

	/**
	 * Maps a rate to degrees along the gauge through a fourth root, so low rates get more of the
	 * dial. Rates below MIN_RATE pin to 0 and rates above MAX_RATE pin to the full sweep. Example:
	 * with the defaults, a rate a sixteenth of the way from MIN_RATE to MAX_RATE gives v = 0.0625,
	 * whose fourth root is 0.5, so 120 of 240 degrees.
	 */
	private float getAngleFromRate(float rate, float sweep) {
		if (rate < MIN_RATE)
			return 0;

		if (rate > MAX_RATE)
			return sweep;

		float v = (rate - MIN_RATE) / (MAX_RATE - MIN_RATE);

		return sweep * (float) Math.sqrt((float) Math.sqrt(v > 1.0F ? 1.0F : v));
	}

	private void initData() {
		// Layout callbacks can come before the view has a real size. Bounds built from a near-zero
		// width would be unusable.
		if (getWidth() < 5)
			return;
		Point dim = getDimensions();
		// should be in percentage
		float ratiox = mInnerRatio;
		float ratioy = ratiox;

		// With dim.x 200 and mInnerRatio 0.8, iDim.x is 160 and iOffset is 20, which centres the
		// inner ring.
		Point iDim = new Point((int) (dim.x * ratiox), (int) (dim.y * ratioy));

		// whats left over from the bigger bounds
		float iOffset = (dim.x - iDim.x) / 2.0F;

		// the dimension where the drawing shall happen
		int strokeWidth = (int) (mWidth / 2.0F);
		int iOffsetInside = (int) ((strokeWidth * 0.1F));
		// offset the inner recangle as well
		mIBounds = new RectF(strokeWidth + iOffset, strokeWidth + iOffset, iDim.x - strokeWidth + iOffset, iDim.y
				- strokeWidth + iOffset);
		mIOuterBounds = new RectF(iOffsetInside + iOffset, iOffsetInside + iOffset, iDim.x - iOffsetInside + iOffset,
				iDim.y - iOffsetInside + iOffset);

		mIInnerBounds = new RectF(mWidth + iOffset, mWidth + iOffset, iDim.x - mWidth + iOffset, iDim.y - mWidth
				+ iOffset);

		mPaintDown.setAntiAlias(true);
		mPaintDown.setStrokeWidth(mWidth);
		mPaintDown.setStrokeJoin(Paint.Join.ROUND);
		mPaintDown.setStyle(Paint.Style.STROKE);

		mPaintUp.setAntiAlias(true);
		mPaintUp.setStrokeWidth(mWidth);
		mPaintUp.setStrokeJoin(Paint.Join.ROUND);
		mPaintUp.setStyle(Paint.Style.STROKE);

		// text paint also
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
				.getDisplayMetrics());
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(1);

		// gradient paint and the specifics
		int[] colors = new int[3];
		colors[0] = 0xFF88FF88;
		colors[1] = 0xFF8888FF;
		colors[2] = 0xFFFF8888;
		// 0.16 and 0.84 are close to 60/360 and 300/360, the gauge's start and end angles.
		float[] stops = { 0.16F, 0.5F, 0.84F };
		float centerX = iDim.x / 2.0F;
        Shader s = new SweepGradient(centerX, centerX, colors,stops);
        Matrix m = new Matrix();
        // The gradient's zero angle is rotated to 6 o'clock, matching the +90 used for the gauge
        // arcs.
        m.preRotate(90, centerX, centerX);
        s.setLocalMatrix(m);

		// the border should be more in density;
		float density = getContext().getResources().getDisplayMetrics().density;
		float ratio = 0.7F;
		mGradientPaint.setShader(s);

		mGradientPaint.setAntiAlias(true);
		mGradientPaint.setStrokeWidth(mWidth * (density * ratio));
		mGradientPaint.setStrokeJoin(Paint.Join.ROUND);
		mGradientPaint.setStyle(Paint.Style.STROKE);

		centerX = getWidth() / 2.0F;
		float centerY = getHeight() / 2.0F;

		Shader g = new RadialGradient(centerX, centerY, centerX, 0, 0xFFFF0000, Shader.TileMode.MIRROR);

		mPulsingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPulsingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPulsingPaint.setStrokeWidth(1);
		mPulsingPaint.setAntiAlias(true);
		mPulsingPaint.setDither(true);
		mPulsingPaint.setShader(g);
		mPulsingPaint.setColor(0xFF00FFFF);

	}

	private void refreshDualProgress(Canvas c) {
		drawProgress(c, mDownProgress, mPaintDown, mBounds, mInnerBounds, mOuterBounds);
		drawProgress(c, mUpProgress, mPaintUp, mIBounds, mIInnerBounds, mIOuterBounds);
	}

	private void refreshDualSpeed(Canvas c) {
		drawGradient(c);
		drawGauge(c);
		drawRate(c, mDownloadRate, mPaintDown, true);
		drawRate(c, mUploadRate, mPaintUp, false);
	}

	private void refreshProgress(Canvas c) {
		drawProgress(c, mProgress, mPaint, mBounds, mInnerBounds, mOuterBounds);
	}

	private void refreshPulsing(Canvas c) {
		drawPulsing(c);
		refreshProgress(c);
	}

	/**
	 * Draws the current style of this widget
	 */
	@Override
	public void refresh() {
		Point dim = getDimensions();

		int centerX = (int) (dim.x / 2.0F);
		int centerY = (int) (dim.y / 2.0F);
		// A fresh bitmap is made on every call. A style value outside the known constants leaves
		// it blank.
		Bitmap bitmap = Bitmap.createBitmap(dim.x, dim.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// refresh based on style
		switch (mStyle) {
		case STYLE_PULSING:
			refreshPulsing(canvas);
			break;
		case STYLE_DUAL_PROGRESS:
			refreshDualProgress(canvas);
			break;
		case STYLE_SPEED:
			refreshProgress(canvas);
			break;
		case STYLE_DUAL_SPEED:
			refreshDualSpeed(canvas);
			break;
		case STYLE_PROGRESS:
			refreshProgress(canvas);
			break;
		}
		mImage.setImageBitmap(bitmap);
	}

	/**
	 * Initialises the colors for this widget
	 * @param neutral
	 * 	the neutral color
	 * @param download
	 * 	color of the Download section
	 * @param upload
	 * 	color of the Upload section
	 */
	public void setColors(int neutral, int download, int upload){
		mColorNeutral = neutral;
		mColorDownload = download;
		mColorUpload = upload;

		setColor(mColorNeutral);
		mPaintDown.setColor(mColorDownload);
		mPaintUp.setColor(mColorUpload);
		mTextPaint.setColor(mColorNeutral);
	}
	/**
	 * For {@link #STYLE_DUAL_PROGRESS}, the value range is 0.0F to 100.0F; negative values are ignored
	 */
	public void setProgress(float down, float up) {
		if (down >= 0)
			mDownProgress = down;
		if (up >= 0)
			mUpProgress = up;
	}

    public void setRates(double down, double up) {
        mDownloadRate = down;
        mUploadRate = up;

        // Resets to the widest scale (11 labels up to "256M") before narrowing, so the dial can
        // shrink again when rates drop. These fields are static, so the chosen scale applies to
        // every instance.
        NR_OF_MAJOR_STEPS = 11;
        MAX_RATE = 256.0F * 1024.0F * 1024.0F;
        float rate_top;

        rate_top = (float) mDownloadRate;
        if (mUploadRate > rate_top)
            rate_top = (float) mUploadRate;

        // pick the smallest scale that fits the top rate
        float v = 4.0F * 1024.0F * 1024.0F;
        // Each branch keeps NR_OF_MAJOR_STEPS and MAX_RATE in step with the labels in drawText. 5
        // steps ends at "4M", 7 at "16M" and 9 at "64M". Rates above 64M keep 11 steps and 256M.
        if (rate_top <= v) {
            NR_OF_MAJOR_STEPS = 5;
            MAX_RATE = v;
        } else {
            v = 16.0F * 1024.0F * 1024.0F;
            if (rate_top <= v) {
                NR_OF_MAJOR_STEPS = 7;
                MAX_RATE = v;
            } else {
                v = 64.0F * 1024.0F * 1024.0F;
                if (rate_top <= v) {
                    NR_OF_MAJOR_STEPS = 9;
                    MAX_RATE = v;
                }
            }
        }
		// Draws right after storing the new rates and scale, so the needles and labels match.
		setText("*");
        refresh();
    }

	/**
	 * Sets the style for this widget
	 * @param style
	 * 	possible values are {@link #STYLE_PROGRESS}, {@link #STYLE_PULSING}, {@link #STYLE_DUAL_PROGRESS}, {@link #STYLE_SPEED} and {@link #STYLE_DUAL_SPEED}
	 */
	public void setStyle(int style) {
		mStyle = style;
	}
}
