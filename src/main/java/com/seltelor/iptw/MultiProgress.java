/*
 * Draws a horizontal progress bar: a background rectangle across the measured size, then a filled
 * rectangle whose width is the progress percentage of that size. Colours come from styled
 * attributes in the constructor; SetProgress stores the value and asks for a redraw.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultiProgress extends View
{
	private int curProgress;
	private int colorBase; 
	private int colorBaseBackground; 
	private int mHeight;
	private int mWidth;
	
	public MultiProgress(Context context) {
		// With null attributes, the styled lookup returns the green and dark-grey defaults.
		this(context, null);
		Init();
	}
	
	public MultiProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MultiProgress);

		try {
			// Progress defaults to green on dark grey.
			colorBase = attributes.getColor(R.styleable.MultiProgress_progressColor, Color.GREEN);
			colorBaseBackground = attributes.getColor(R.styleable.MultiProgress_progressColorBackground, Color.DKGRAY);
		} finally{
		  attributes.recycle();
		}
		Init();
	}
	
	private synchronized void refreshProgress()
	{
		invalidate();
	}
	
	public void Init()
	{
		curProgress=0;
	}
	
	public void SetProgress(int progress)
	{
		curProgress=progress;
		refreshProgress();
	}

	@Override	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint=new Paint();
		paint.setColor(colorBaseBackground);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, mWidth, mHeight, paint);
		paint.setColor(colorBase);
		paint.setStyle(Paint.Style.FILL);
		// Progress is treated as a percentage and is not clamped: a width of 200 at progress 37
		// gives 200*37/100 = 74 pixels, truncated by the int cast.
		int width=(int)((float)mWidth*curProgress/100f);
		canvas.drawRect(0, 0, width, mHeight, paint);
	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getVisibility()==View.GONE) return;		
		// Uses the spec sizes in every mode, so the bar fills the space it is offered; before the
		// first measure both sizes are 0 and nothing is drawn.
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(mWidth,mHeight);
	}
}
