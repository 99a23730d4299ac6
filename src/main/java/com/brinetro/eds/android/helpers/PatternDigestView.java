/*
 * Draws a freehand finger stroke and a grid-snapped guide line into an offscreen bitmap, and
 * onDraw copies that bitmap to the screen. onSizeChanged creates or grows the bitmap, lays a 4x4
 * PatternGrid over the padded bounds and paints the grid. It must run before any drawing helper,
 * because it creates mBufferCanvas. Touch events then extend two paths: mStrokePath follows the
 * finger with smoothing, and mSnapPath follows grid positions that PatternGrid maps back to
 * pixels. Both paths are drawn into the bitmap after each accepted event and cleared when the
 * finger lifts.
 */
package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.PatternGrid;

public class PatternDigestView extends View
{
	public PatternDigestView(Context c, AttributeSet a)
	{
		super(c, a);
		
		{
			// Freehand stroke: 6 px wide with round joins and caps, so quadratic segments look
			// continuous.
			mStrokePaint = new Paint();
			mStrokePaint.setAntiAlias(true);
			mStrokePaint.setDither(true);
			mStrokePaint.setColor(0xff6f66ff);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
			mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
			mStrokePaint.setStrokeWidth(6);
		}
		
		{
			// Guide paint for the snapped path is thinner (2 px), in a separate colour, with
			// dithering off.
			mGuidePaint = new Paint();
			mGuidePaint.setAntiAlias(true);
			mGuidePaint.setDither(false);
			mGuidePaint.setColor(0xff7aff66);
			mGuidePaint.setStyle(Paint.Style.STROKE);
			mGuidePaint.setStrokeJoin(Paint.Join.ROUND);
			mGuidePaint.setStrokeCap(Paint.Cap.ROUND);
			mGuidePaint.setStrokeWidth(2);
		}
	}
	
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
	   // The buffer stays null until the view first gets a non-zero size, so nothing is drawn
	   // before that.
	   if(mBuffer!=null)
		   canvas.drawBitmap(mBuffer, 0, 0, null);		
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mBounds = new RectF(getPaddingLeft(), 
                getPaddingTop(), 
                w - getPaddingRight(), 
                h - getPaddingBottom()); 

		// Current buffer size, or 0 when there is no buffer yet.
		int curW = mBuffer != null ? mBuffer.getWidth() : 0;
		int curH = mBuffer != null ? mBuffer.getHeight() : 0;

		// The buffer only grows. If the new size fits inside the old bitmap (for example 700x600
		// inside 800x600), the method returns early, so the bitmap, its drawing and the grid setup
		// are all kept.
		if(curW >= w && curH >= h)
			return;
		
		// Each axis keeps the larger value, so buffer 800x600 with a new size of 700x900 gives
		// 800x900.
		if(curW < w) 
			curW = w;
		
		if(curH < h) 
			curH = h;
		
		// A zero dimension cannot back a bitmap, so layout passes with zero size are skipped.
		if(curW == 0 || curH == 0)
			return;

		Bitmap newBuffer = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
		
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBuffer);
		
		// The old content is copied to the top-left of the larger bitmap, but drawGrid below fills
		// the whole canvas and paints over it.
		if(mBuffer!=null)
			newCanvas.drawBitmap(mBuffer, 0, 0, null);
		
		mBuffer = newBuffer;
		mBufferCanvas = newCanvas;
		
		// recalculate runs again after columns and rows are set, so the values it derives use the
		// 4x4 layout within mBounds.
		mPatternDigest.reset();
		mPatternDigest.bounds = mBounds;
        mPatternDigest.recalculate();
        mPatternDigest.columns = 4;
        mPatternDigest.rows = 4;
        mPatternDigest.recalculate();
        drawGrid();

	}
	/**
	 * Fills the whole buffer with the background colour, then draws five vertical and five
	 * horizontal lines one step apart, which bound four cells per axis, each with an index label.
	 * The x loop changes only newPoint.x, so the y loop starts from the same y. X labels sit 10 px
	 * above the bitmap's bottom edge, and y labels are placed at height minus line y, counted from
	 * the bottom.
	 */
	public final void drawGrid()
	{
		Paint paint = new Paint();
		paint.setColor(0xffccffff);
		mBufferCanvas.drawPaint(paint);
		
		paint.setColor(0xffccc9fe);
		paint.setStrokeWidth(1);
		
		// The pixel origin is converted to grid coordinates and back, giving the pixel position of
		// the first grid line.
		PointF newPoint = mPatternDigest.toPixels(mPatternDigest.toGrid(new PointF(0,0)));
		for(int x=0;x<5;x++)
		{
			mBufferCanvas.drawLine(newPoint.x, mBounds.top, newPoint.x, mBounds.bottom, paint);
			mBufferCanvas.drawText(String.valueOf(x), newPoint.x+10, mBuffer.getHeight()-10, paint);
			newPoint.offset(mPatternDigest.stepX, 0);
		}
		
		for(int y=0;y<5;y++)
		{
			mBufferCanvas.drawLine(mBounds.left, newPoint.y, mBounds.right, newPoint.y, paint);
			mBufferCanvas.drawText(String.valueOf(y), 10, mBuffer.getHeight()-newPoint.y-10, paint);
			newPoint.offset(0, mPatternDigest.stepY);
		}
	}

	

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A new gesture restarts the stroke. The snap path gets a start point only when
				// the touch falls inside the grid.
				mStrokePath.reset();
				mStrokePath.moveTo(x, y);
				mLastX = x;
				mLastY = y;
				PointF newPoint = new PointF(x,y);
				if(mPatternDigest.contains(newPoint))
				{
					newPoint = mPatternDigest.toGrid(newPoint);
					newPoint = mPatternDigest.toPixels(newPoint);
					mSnapPath.moveTo(newPoint.x, newPoint.y);
				}
				
				drawStrokePath();
				drawSnapPath();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Moves under 4 px on both axes are ignored. mLastX/mLastY stay put, so small
				// moves add up until one axis reaches the threshold.
				float dx = Math.abs(x - mLastX);
				float dy = Math.abs(y - mLastY);
				if (dx >= 4 || dy >= 4)
				{
					addSnapPoint(x,y);
					// The previous point is the control point and the midpoint is the end, which
					// smooths the curve. Last (10,10) and new (20,14) give control (10,10) and end
					// (15,12).
					mStrokePath.quadTo(mLastX, mLastY, (x + mLastX)/2, (y + mLastY)/2);
					mLastX = x;
					mLastY = y;
					
					drawStrokePath();
					drawSnapPath();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// The lift closes the stroke with a straight line to the last accepted point and
				// snaps that point. The paths are drawn into the bitmap, then reset along with
				// prevPoint, so the next gesture starts fresh while the drawing stays in the
				// buffer.
				if(mBufferCanvas!=null)
				{
					mStrokePath.lineTo(mLastX, mLastY);
					addSnapPoint(mLastX, mLastY);
					drawStrokePath();
					drawSnapPath();
					mSnapPath.reset();
					mStrokePath.reset();
					mPatternDigest.prevPoint = null;
				}
				break;
			}
			// Other actions are consumed without a redraw.
			default:
				return true;
		}
		
		// The bitmap already holds the new segments, so invalidate only triggers onDraw to copy it
		// to the screen.
		invalidate();
		return true;
	}
	
	public final void drawStrokePath()
	{
		mBufferCanvas.drawPath(mStrokePath, mStrokePaint);
	}
	
	public final void drawSnapPath()
	{
		mBufferCanvas.drawPath(mSnapPath, mGuidePaint);
	}
	
	/**
	 * Points outside the grid are skipped. A point inside it goes through toGrid and toPixels and
	 * is joined to the snap path with a straight line.
	 */
	public final void addSnapPoint(float x, float y)
	{
		PointF newPoint = new PointF(x,y);
		if(mPatternDigest.contains(newPoint))
		{
			newPoint = mPatternDigest.toGrid(newPoint);
			newPoint = mPatternDigest.toPixels(newPoint);
			mSnapPath.lineTo(newPoint.x, newPoint.y);
		}
	}
	
	/**
	 * Offscreen bitmap that holds every drawn grid, stroke and guide. mBufferCanvas draws into it.
	 */
	public Bitmap mBuffer;
	public Canvas mBufferCanvas;
	
	/**
	 * Last accepted touch position, used as the quadratic control point and as the end point when
	 * the finger lifts.
	 */
	public float mLastX;
	public float mLastY;
	public final Path mStrokePath = new Path();
	public final Path mSnapPath = new Path();
	/**
	 * A single grid instance that onSizeChanged configures, the touch handlers read, and the
	 * getter exposes directly.
	 */
	public final PatternGrid mPatternDigest = new PatternGrid();
	public Paint mStrokePaint;
	public Paint mGuidePaint;
    public RectF mBounds;


    public PatternGrid getPatternDigest()
    {
        return mPatternDigest;
    }



}
