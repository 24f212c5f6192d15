/*
 * Shows a photo centred on a surface, with a transparent overlay bitmap on top that collects
 * finger strokes. Crop and rotate change both bitmaps the same way, so the strokes stay aligned
 * with the photo. Saving flattens both onto white as a JPEG in the cache directory. surfaceCreated
 * scales the photo given to setPhoto, then builds the overlay, its canvas and the pen paint; crop,
 * rotate, touch and save all use them after that. Every layout change reports the bitmap size and
 * offset to an optional listener.
 */
package kr.co.nortenor.se.parent.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.nortenor.se.parent.util.BitmapUtils;
import kr.co.nortenor.se.parent.util.StreamCloser;

public class PictureEditView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	private Bitmap photoBitmap;
	private Bitmap overlayBitmap;
	private Canvas bufferCanvas;
	private Paint penPaint;
	/**
	 * These hold the current size of both bitmaps; crop and the rotate methods keep them in step.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
	private float penSize;
	private int penColor;
	/**
	 * These are the top-left corner of the bitmap in view coordinates; touch points subtract them
	 * to land in overlay space.
	 */
	int offsetX;
	int offsetY;
	/**
	 * This is the previous touch point in bitmap space, where the next stroke segment starts.
	 */
	int lastX;
	int lastY;
	int currentX;
	int currentY;
	private OnSizeChangeListener sizeChangeListener;

	public PictureEditView(Context context) {
		super(context);
		init();
	}

	public PictureEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PictureEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	private void swapSize() {
		int temp = bitmapWidth;
		bitmapWidth = bitmapHeight;
		bitmapHeight = temp;
	}

	private void layoutBitmap() {
		// For example, a view 1080 wide and a bitmap 800 wide give offsetX 140; a bitmap larger
		// than the view gives a negative offset.
		offsetX = (getWidth() - bitmapWidth) / 2;
		offsetY = (getHeight() - bitmapHeight) / 2;
		if (sizeChangeListener != null) {
			sizeChangeListener.onSizeChanged(bitmapWidth, bitmapHeight,
					offsetX, offsetY);
		}
	}

	protected void redraw() {
		// The pen setters only store their values, and they reach the paint here. Every touch
		// event ends in redraw, so an ACTION_DOWN applies them before the first segment is drawn.
		penPaint.setColor(penColor);
		penPaint.setStrokeWidth(penSize);

		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(null);
			canvas.drawColor(Color.GRAY);
			canvas.drawBitmap(photoBitmap, offsetX, offsetY, null);
			// The overlay is drawn at the same offset as the photo so that the strokes line up
			// with it.
			canvas.drawBitmap(overlayBitmap, offsetX, offsetY, penPaint);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setPhoto(Bitmap editBitmap, int color, int width) {
		this.photoBitmap = editBitmap;
		this.penColor = color;
		this.penSize = width;
	}

	public boolean crop(int x, int y, int width, int height) {
		// A width or height past the bitmap edge is clamped. For example, a photo 500 wide with x
		// 400 and width 200 gives width 100. An x or y outside the bitmap makes createBitmap
		// throw, and the method then returns false.
		if (width <= 0 || height <= 0) {
			return false;
		}
		if (x + width > photoBitmap.getWidth()) {
			width = photoBitmap.getWidth() - x;
		}
		if (y + height > photoBitmap.getHeight()) {
			height = photoBitmap.getHeight() - y;
		}
		try {
			// Both bitmaps are cut with the same rectangle. The drawing canvas is then pointed at
			// the new overlay so that later strokes land in it.
			photoBitmap = Bitmap.createBitmap(photoBitmap, x, y, width, height);
			overlayBitmap = Bitmap.createBitmap(overlayBitmap, x, y, width,
					height);
			bufferCanvas.setBitmap(overlayBitmap);
			bitmapWidth = width;
			bitmapHeight = height;
			layoutBitmap();
			redraw();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void rotateLeft() {
		// swapSize relies on a quarter turn exchanging width and height, so 800x600 becomes
		// 600x800.
		photoBitmap = BitmapUtils.rotateBitmap(photoBitmap, -90);
		overlayBitmap = BitmapUtils.rotateBitmap(overlayBitmap, -90);
		bufferCanvas.setBitmap(overlayBitmap);
		swapSize();
		layoutBitmap();
		redraw();
	}

	public void rotateRight() {
		photoBitmap = BitmapUtils.rotateBitmap(photoBitmap, 90);
		overlayBitmap = BitmapUtils.rotateBitmap(overlayBitmap, 90);
		bufferCanvas.setBitmap(overlayBitmap);
		swapSize();
		layoutBitmap();
		redraw();
	}

	public File saveToFile() {
		// The result is built at bitmap size on white; JPEG has no alpha, so transparent areas
		// come out white.
		Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		Canvas resultCanvas = new Canvas(resultBitmap);
		resultCanvas.drawColor(Color.WHITE);
		resultCanvas.drawBitmap(photoBitmap, 0, 0, null);
		resultCanvas.drawBitmap(overlayBitmap, 0, 0, penPaint);
		FileOutputStream outputStream = null;
		try {
			File outputFile = File.createTempFile("edit_", ".jpg", getContext()
					.getCacheDir());
			outputStream = new FileOutputStream(outputFile);
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					outputStream);
			return outputFile;
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed whether compress succeeds or not. An IOException returns null,
			// which the caller treats as failure.
			StreamCloser.getInstance().closeStream(outputStream);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// The mask removes the pointer index. Only down and move change state, and every action
		// still ends in a redraw.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The offset is subtracted so that the point is in overlay coordinates rather than
			// view coordinates.
			lastX = (int) event.getX() - offsetX;
			lastY = (int) event.getY() - offsetY;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = (int) event.getX() - offsetX;
			currentY = (int) event.getY() - offsetY;
			// A segment runs from the previous point to the current one, and the current point
			// then becomes the start of the next segment.
			bufferCanvas.drawLine(lastX, lastY, currentX, currentY, penPaint);
			lastX = currentX;
			lastY = currentY;
			break;
		}

		redraw();
		// Returning true keeps the move events of the gesture coming to this view.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (photoBitmap != null) {
			// The photo is scaled down only when it is larger than the view in either direction,
			// with the smaller ratio used for both sides. For example, a 1080x1500 view and a
			// 2160x2000 photo give ratios 0.5 and 0.75, so the photo becomes 1080x1000.
			if (getWidth() < photoBitmap.getWidth()
					|| getHeight() < photoBitmap.getHeight()) {
				double rateX;
				double rateY;
				rateX = (double) getWidth() / photoBitmap.getWidth();
				rateY = (double) getHeight() / photoBitmap.getHeight();
				double rateLess = (rateX < rateY) ? rateX : rateY;
				int destX = (int) (photoBitmap.getWidth() * rateLess);
				int destY = (int) (photoBitmap.getHeight() * rateLess);
				photoBitmap = Bitmap.createScaledBitmap(photoBitmap, destX,
						destY, false);
			}
			bitmapWidth = photoBitmap.getWidth();
			bitmapHeight = photoBitmap.getHeight();
		} else {
			// Without a photo, the overlay covers the whole view.
			bitmapWidth = getWidth();
			bitmapHeight = getHeight();
		}

		// A new overlay is made each time the surface is created, so strokes drawn before the
		// surface was recreated are not kept.
		overlayBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas();
		bufferCanvas.setBitmap(overlayBitmap);
		penPaint = new Paint();
		penPaint.setAntiAlias(true);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		layoutBitmap();
		redraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.sizeChangeListener = listener;
	}

	/**
	 * The listener receives the bitmap width and height, then its x and y offset within the view.
	 */
	public static interface OnSizeChangeListener {
		public void onSizeChanged(int width, int height, int x, int y);
	}

	public void setPenColor(int color) {
		this.penColor = color;
	}

	public void setPenSize(float size) {
		this.penSize = size;
	}
}
