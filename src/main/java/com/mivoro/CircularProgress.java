/*
 * Builds a ring-shaped progress indicator from an inflated layout that holds a label and an image.
 * The ring is drawn into a bitmap, and that bitmap is set on the image. The constructor reads five
 * styled attributes into the fields. It then waits for layout, and initBitmap sizes three
 * rectangles from the view before refresh draws. setProgress only clamps the value and updates the
 * label. The ring changes only when refresh runs again.
 */
package com.mivoro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StyleableRes;

import com.jaldalor.cpuinformation.R;

public class CircularProgress extends LinearLayout 
{
	/**
	 * The index fields are positions in the attribute array built in init, so their values must
	 * match that array's order.
	 */
	@StyleableRes
	public int index0 = 0;
	@StyleableRes
	public int index1 = 1;
	@StyleableRes
	public int index2 = 2;
	@StyleableRes
	public int index3 = 3;
	@StyleableRes
	public int index4 = 4;
	public float mProgress = 0;
	public TextView mText=null;
	public ImageView mImage=null;
	public String mUnit = "%";
	public int mWidth = 30;
	public int mColor = 0xAADDDDDD;
	public Paint mPaint = new Paint();;
	public RectF mBounds = new RectF(0,0,100,100);
	public RectF mOuterBounds = new RectF(0,0,100,100);
	public RectF mInnerBounds = new RectF(0,0,100,100);

	public CircularProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context,AttributeSet attrs)
	{
		LinearLayout.inflate(context, R.layout.circular_progress,this);
		
		mText = findViewById(R.id.cp_text);
		mImage = findViewById(R.id.cp_image);
		// load attributes
		TypedArray a = context.obtainStyledAttributes
		(
				attrs,	// standard attributes
				new int[] // custom attributes
				{
						R.attr.text,	// key 0
						R.attr.units,	// key 1
						R.attr.progress,	// key 2
						androidx.appcompat.R.attr.thickness,	// key 3
						R.attr.clrRing,	// key 4
				}

		);
		// The defaults are used when an attribute is absent: thickness 30 and an opaque blue-ish
		// color.
		final CharSequence text		= a.getText(index0);
		final CharSequence units 	= a.getText(index1);
		final float progress 		= a.getFloat(index2,0);
		final int thickness			= a.getInt(index3,30);
		final int color 			= a.getInt(index4,0xFF1122AA);
		a.recycle();
		// set attributes to objects
		setUnits(units);
		setColor(color);         
		setThikness(thickness);
		setText(text);
	    mProgress = progress; 


        
        //wait for layout to be initialized before init'ing bitmap
        RelativeLayout l = findViewById(R.id.cp_layout);
        ViewTreeObserver vto = l.getViewTreeObserver();
        // The listener is never removed, so every global layout pass rebuilds the bounds and
        // redraws the bitmap.
        vto.addOnGlobalLayoutListener(
                () ->
                {
                    initBitmap();
                     
                }
        );

	}

	

	private void initBitmap() 
	{
	    Point b = getDimensions();
		// For example, a 210x210 view gives dimensions of 200. Offset 15 places the main arc on
		// 15..185, so its 30-pixel stroke stays inside. The outer ring sits on 1..199 and the
		// inner ring on 30..170.
		int offset = (int) (mWidth / 2f);
	    mBounds = new RectF(offset,offset,b.x-offset,b.y-offset);
		int outerOffset = (int) (offset*0.1f);
	    mOuterBounds = new RectF(outerOffset,outerOffset,b.x-outerOffset,b.y-outerOffset);
		int innerOffset = mWidth;
	    mInnerBounds = new RectF(innerOffset,innerOffset,b.x-innerOffset,b.y-innerOffset);
    
	    mPaint.setAntiAlias(true);
    
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(mWidth);
	    refresh();
	}


	public int getColor()
	{
	    return mColor;
	}
	/**
	 * Ten pixels are reserved as a margin. A size of zero or less, as happens before layout, falls
	 * back to 100.
	 */
	public Point getDimensions()
	{
	    Point b = new Point();
	    b.x = getWidth()-10;
	    b.y = getHeight()-10;
	    if(b.x<=0){b.x=100;}
	    if(b.y<=0){b.y=100;}
	    return b;
	}

	public float getProgress()
	{
	    return mProgress;
	}
	public CharSequence getText()
	{
	    return mText.getText();    
	}
	public int getThikness() 
	{
	   return mWidth;
	}
	public CharSequence getUnits()
	{
	    return mUnit;
	}
	
	public void refresh() 
	{
	    Point b=getDimensions(); 
	    int width = (int)(b.x/2f);
	    int height = (int)(b.y/2f);
	    Bitmap bm=null;
	    Canvas c=null;
	    try
	    { 
	        // If allocation fails, drawing is skipped and the image keeps whatever bitmap it had.
	        bm = Bitmap.createBitmap(b.x, b.y, Bitmap.Config.ARGB_8888);
	        c = new Canvas(bm);;
	    } 
	    catch(OutOfMemoryError e)
	    { 
	        return; 
	    }
	    // A progress of 25 gives 90 degrees, drawn from 270 (the top) clockwise.
	    float degrees = (mProgress/100f)*360;
	    
	    mPaint.setStrokeWidth(mWidth);
	    c.drawArc(mBounds,270,degrees,false,mPaint);
	    // Both full circles use a stroke one tenth as thick as the progress arc.
	    mPaint.setStrokeWidth(mWidth*0.1f);
	    c.drawArc(mInnerBounds,360,360,false,mPaint);
	    c.drawArc(mOuterBounds,360,360,false,mPaint);
	    mImage.setImageBitmap(bm);
	}
	public void setColor(int clr) 
	{
		mColor = clr;
		if(mPaint!=null){mPaint.setColor(mColor);}
	}

	public void setProgress(float p) 
	{
		setProgress(p, true);
	}
	public void setProgress(float p, boolean showProgress) 
	{
		// The value is clamped to 0..100. The label uses one decimal in the default locale, so
		// 42.37 with "%" shows as "42.4%".
		if(p>100){p=100;}
		if(p<0){p=0;}
		mProgress = p;
		if(showProgress)
		{
			String text = String.format("%.1f",mProgress)+mUnit;
			setText(text);
		}
		
	}

	public void setText(CharSequence s) 
	{
		// A null input leaves the label unchanged. Otherwise the text is parsed as HTML, so markup
		// in attributes is rendered.
		if(s==null){return;}
		mText.setText(Html.fromHtml(s.toString()));
	}

	public void setThikness(int thickness) 
	{
		mWidth = thickness;
		
	}
	public void setUnits(CharSequence units)
	{
	    if(units==null){return;}
	    mUnit=units.toString();
	}






}
