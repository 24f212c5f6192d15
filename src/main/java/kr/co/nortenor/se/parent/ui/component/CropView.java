/*
 * A view that lays a movable, resizable crop rectangle over an image area. setImageBounds gives
 * the image's size and its position inside this view, and resets the rectangle to the middle of
 * the image. A touch down uses hitTest to grab a corner or the whole rectangle; moves then resize
 * or shift the edges, and release clamps them. onDraw dims everything outside the rectangle, draws
 * its border and corner handles, and records the drawn rectangle. The getters report that last
 * drawn rectangle, in coordinates relative to the image's top-left corner.
 */
package kr.co.nortenor.se.parent.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.util.AppUtils;

public class CropView extends View
{        
    private Paint borderPaint;
    private Paint handlePaint;
    private Paint overlayPaint;

    /**
     * Crop edges in view coordinates; during a drag they hold the live values, which may pass the
     * image bounds until release.
     */
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;

    /**
     * Distance in pixels within which a touch counts as grabbing a corner. It is 30 dp on a
     * device, or 30 raw pixels in the layout editor, where AppUtils is not used.
     */
    private final int touchSlop;
    private int dragMode;

	/**
	 * Integer copy of the rectangle, written by onDraw and read through the getters; zero until
	 * the first draw.
	 */
	private int cropX;
	private int cropY;
    private int croppedWidth;
	private int croppedHeight;
	private int handleSize;

	/**
	 * Reused on each draw to paint into a fresh full-size bitmap.
	 */
	private Canvas maskCanvas = null;
	private PorterDuffXfermode clearXfermode = null;
	
	private int imageWidth = 0, imageHeight = 0;
	private int offsetX = 0, offsetY = 0;

    private float lastTouchX;
    private float lastTouchY;

    public CropView(final Context context)
    {
        super(context);

        if(isInEditMode())
        {
        	this.touchSlop = 30;
        }
        else
        {
    		this.touchSlop = AppUtils.getInstance(getContext()).dpToPx(30);
        }

		this.initPaints();
    }
    
    public CropView(Context context, AttributeSet attributeSet)
    {    			
    	super(context, attributeSet);
        
        if(isInEditMode())
        {
        	this.touchSlop = 30;
        }
        else
        {
    		this.touchSlop = AppUtils.getInstance(getContext()).dpToPx(30);
        }

        initPaints();
    }
    
    public CropView(Context context, AttributeSet attributeSet, int defStyle)
    {    	
    	super(context, attributeSet, defStyle);
        
        if(isInEditMode())
        {
        	this.touchSlop = 30;
        }
        else
        {
    		this.touchSlop = AppUtils.getInstance(getContext()).dpToPx(30);
        }

        initPaints();
    }

    /**
     * Corners are tried in the order top-left, bottom-left, top-right, bottom-right, and the first
     * whose two edges are both strictly less than touchSlop away wins, so on a tiny rectangle
     * top-left takes precedence. With touchSlop 30 and the top-left at (100, 100), a touch at
     * (120, 125) gives EDIT_TL, while (130, 100) misses that corner. A point strictly inside and
     * near no corner gives MOVE, and anything else gives NONE.
     */
    private int hitTest(final float x, final float y)
    {
        if (Math.abs(this.cropLeft - x) < this.touchSlop
                && Math.abs(this.cropTop - y) < this.touchSlop)
        {
            return EDIT_TL;
        }

        if (Math.abs(this.cropLeft - x) < this.touchSlop
                && Math.abs(this.cropBottom - y) < this.touchSlop)
        {
            return EDIT_BL;
        }

        if (Math.abs(this.cropRight - x) < this.touchSlop
                && Math.abs(this.cropTop - y) < this.touchSlop)
        {
            return EDIT_TR;
        }

        if (Math.abs(this.cropRight - x) < this.touchSlop
                && Math.abs(this.cropBottom - y) < this.touchSlop)
        {
            return EDIT_BR;
        }

        if (x > this.cropLeft && x < this.cropRight && y > this.cropTop
                && y < this.cropBottom)
        {
            return MOVE;
        }

        return NONE;
    }

    private void initPaints()
    {
        this.borderPaint = new Paint();
        this.borderPaint.setColor(getContext().getResources().getColor(R.color.colorPrimary));
        this.borderPaint.setStyle(Paint.Style.STROKE);

        if(isInEditMode())
        {
        	this.borderPaint.setStrokeWidth(1);
        }
        else
        {
        	this.borderPaint.setStrokeWidth(AppUtils.getInstance(getContext()).dpToPx(1));
        }

        this.handlePaint = new Paint();
        this.handlePaint.setColor(getContext().getResources().getColor(R.color.colorPrimary));
        this.handlePaint.setStyle(Paint.Style.FILL);

		this.overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.maskCanvas = new Canvas();
		this.clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		if(isInEditMode())
		{
			this.handleSize = 10;
		}
		else
		{
			this.handleSize = AppUtils.getInstance(getContext()).dpToPx(10);
		}
    }

	/**
	 * For example, an image 1000 px wide drawn 40 px from the left gets cropLeft 340 and cropRight
	 * 740. No redraw is requested here.
	 */
	public void updateCropRect()
	{
		// Initial crop rect spans 30%..70% of the image, shifted by its offset in the view.
		this.cropLeft = offsetX + Math.max(this.imageWidth * 0.3f, 0);
		this.cropRight = offsetX + Math.min(this.imageWidth * 0.7f, this.imageWidth);
		
		this.cropTop = offsetY + Math.max(this.imageHeight * 0.3f, 0);
		this.cropBottom = offsetY + Math.min(this.imageHeight * 0.7f, this.imageHeight);
	}

    /**
     * Width and height are the image's size as drawn, and left and top are its offset in this
     * view; each call resets the crop rectangle.
     */
    public void setImageBounds(final int width, final int height, final int left, final int top)
    {
        this.imageWidth = width;
        this.imageHeight = height;
        this.offsetX = left;
        this.offsetY = top;

        updateCropRect();
    }

    public int getCroppedHeight()
    {
    	return this.croppedHeight;
    }
    
    public int getCroppedWidth()
    {
    	return this.croppedWidth;
    }
    
    /**
     * Subtracting the offset turns the drawn left edge into a position within the image; a cropX
     * of 340 with offsetX 40 gives 300.
     */
    public int getCroppedX()
    {
    	return this.cropX - offsetX;
    }
    
    public int getCroppedY()
    {
    	return this.cropY - offsetY;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        // Min and max give an ordered rectangle whatever order the stored edges are in.
        float left = Math.min(this.cropLeft, this.cropRight);
        float top = Math.min(this.cropTop, this.cropBottom);
        float right = Math.max(this.cropRight, this.cropLeft);
        float bottom = Math.max(this.cropBottom, this.cropTop);

        // Keep the crop rect at or past the image offsets, within the view bounds
        left = clampX(left);
        right = clampX(right);
        top = clampY(top);
        bottom = clampY(bottom);
		
		// Create Bitmap and attach to Canvas.
		Bitmap newBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
		this.maskCanvas.setBitmap(newBitmap);

		// Translucent black overlay.
		this.overlayPaint.setColor(0x33000000);
		this.overlayPaint.setStyle(Paint.Style.FILL);
		this.maskCanvas.drawPaint(this.overlayPaint);

		// Clear the overlay inside the crop rect.
		this.overlayPaint.setXfermode(this.clearXfermode);
		this.maskCanvas.drawRect(left, top, right, bottom, this.overlayPaint);

		// The transfer mode is reset so the white outline and the final bitmap draw normally
		// rather than clearing pixels.
		this.overlayPaint.setXfermode(null);

		this.overlayPaint.setColor(Color.WHITE);
		this.overlayPaint.setStyle(Paint.Style.STROKE);
		this.maskCanvas.drawRect(left, top, right, bottom, this.overlayPaint);

		// Draw canvas.
		canvas.drawBitmap(newBitmap, 0, 0, this.overlayPaint);

        canvas.drawRect(left, top, right, bottom, this.borderPaint);

        // TOP LEFT
        canvas.drawRect(left - this.handleSize / 2, top - this.handleSize / 2
                , left + this.handleSize / 2, top + this.handleSize / 2, this.handlePaint);
        // TOP RIGHT
        canvas.drawRect(right - this.handleSize / 2, top - this.handleSize / 2
                , right + this.handleSize / 2, top + this.handleSize / 2, this.handlePaint);
        // BOTTOM LEFT
        canvas.drawRect(left - this.handleSize / 2, bottom - this.handleSize / 2
                , left + this.handleSize / 2, bottom + this.handleSize / 2, this.handlePaint);
        // BOTTOM RIGHT
        canvas.drawRect(right - this.handleSize / 2, bottom - this.handleSize / 2
				, right + this.handleSize / 2, bottom + this.handleSize / 2, this.handlePaint);

        // Casting truncates: a drawn rectangle from 340.7 to 740.2 gives cropX 340 and width 399.
        this.cropX = (int)left;
        this.cropY = (int)top;
        this.croppedWidth = (int)Math.abs(right - left);
        this.croppedHeight = (int)Math.abs(bottom - top);
    }

    /**
     * An edge held at or past the image offset and within the view bounds, as it is drawn.
     */
    private float clampX(float x)
    {
        // For example, with offsetX 40 in a view 1080 px wide, an edge is held between 40 and
        // 1040.
        return Math.min(Math.max(x, offsetX), getWidth() - offsetX);
    }

    private float clampY(float y)
    {
        return Math.min(Math.max(y, offsetY), getHeight() - offsetY);
    }

    /**
     * Distinct tags for dragMode. NONE matches no case in the move handler, so a drag that starts
     * outside the rectangle changes nothing.
     */
    private static final int NONE = 100;
    private static final int MOVE = 101;
    private static final int EDIT_TL = 102;
    private static final int EDIT_BL = 103;
    private static final int EDIT_TR = 104;
    private static final int EDIT_BR = 105;

    @Override
    public boolean onTouchEvent(final MotionEvent event) 
    {
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                // The last touch point is set here so the first shift of a MOVE drag is measured
                // from the down point.
                dragMode = hitTest(event.getX(), event.getY());
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                final float y = event.getY();

                switch (dragMode) {
                    case EDIT_TL:
                        // Resizing keeps opposite edges at least 3 px apart, so a corner cannot
                        // cross to the other side. While the drag lasts the edges are not held
                        // inside the image; only the clamps in onDraw limit them.
                        cropLeft = Math.min(x, cropRight - 3.0f);
                        cropTop = Math.min(y, cropBottom - 3.0f);
                        break;
                    case EDIT_BL:
                        cropLeft = Math.min(x, cropRight - 3.0f);
                        cropBottom = Math.max(y, cropTop + 3.0f);
                        break;
                    case EDIT_TR:
                        cropRight = Math.max(x, cropLeft + 3.0f);
                        cropTop = Math.min(y, cropBottom - 3.0f);
                        break;
                    case EDIT_BR:
                        cropRight = Math.max(x, cropLeft + 3.0f);
                        cropBottom = Math.max(y, cropTop + 3.0f);
                        break;
                    case MOVE:
                        // The shift is the change since the previous event, not since the down, so
                        // each move adds only its own step.
                        final float newCropLeft = cropLeft + event.getX() - lastTouchX;
                        final float newCropTop = cropTop + event.getY() - lastTouchY;
                        final float newCropRight = cropRight + event.getX() - lastTouchX;
                        final float newCropBottom = cropBottom + event.getY() - lastTouchY;

                        // Keep the dragged rect inside the image horizontally
                        if (newCropLeft >= offsetX && newCropRight <= offsetX + imageWidth) {
                            cropLeft = newCropLeft;
                            cropRight = newCropRight;
                        } else if (newCropLeft >= offsetX) {
                            float width = cropRight - cropLeft;
                            cropLeft = offsetX + imageWidth - width;
                            cropRight = offsetX + imageWidth;
                        } else if (newCropRight <= offsetX + imageWidth) {
                            float width = cropRight - cropLeft;
                            cropLeft = offsetX;
                            cropRight = offsetX + width;
                        }

                        // vertical
                        if (newCropTop >= offsetY && newCropBottom <= offsetY + imageHeight) {
                            cropTop = newCropTop;
                            cropBottom = newCropBottom;
                        } else if (newCropTop >= offsetY) {
                            float height = cropBottom - cropTop;
                            cropTop = offsetY + imageHeight - height;
                            cropBottom = offsetY + imageHeight;
                        } else if (newCropBottom <= offsetY + imageHeight) {
                            float height = cropBottom - cropTop;
                            cropTop = offsetY;
                            cropBottom = offsetY + height;
                        }

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the edges take the clamps of onDraw, so that hitTest finds each
                // corner where it is shown.
                cropLeft = clampX(cropLeft);
                cropRight = clampX(cropRight);
                cropTop = clampY(cropTop);
                cropBottom = clampY(cropBottom);
                break;
            // Other actions, such as a cancel, are consumed without a redraw.
            default:
                return true;
        }

        invalidate();

        // Returning true keeps the gesture, so the later move and up events are delivered to this
        // view.
        return true;
    }
}
