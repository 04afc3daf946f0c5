/*
 * Keeps one Matrix from bitmap to view coordinates. place fits it lazily once the view has a size,
 * drags post-translate it and pinches post-scale it. onDraw paints through that matrix and dims
 * the four bands around window(). clip replays the same matrix on an offscreen canvas, moved and
 * scaled so the window fills the output. setBitmap and size changes clear placed, so the next draw
 * or clip refits.
 */
package com.garririx.sdk.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap under a fixed square window of clipSize pixels in the middle of the view, with the
 * rest dimmed. Dragging moves the picture and pinching zooms it; clip returns what the window shows.
 */
public class ClipImageView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private final int clipSize;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Tells whether matrix fits the current bitmap and view size; only place sets it.
     */
    private boolean placed = false;
    private float lastX, lastY;

    public ClipImageView(Context context, AttributeSet attrs, int clipSize) {
        super(context, attrs);
        this.clipSize = clipSize;
        shade.setColor(Color.argb(0xAA, 0, 0, 0));
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        invalidate();
    }

    private Rect window() {
        int left = (getWidth() - clipSize) / 2;
        int top = (getHeight() - clipSize) / 2;
        return new Rect(left, top, left + clipSize, top + clipSize);
    }

    /**
     * Scales the bitmap to cover the window and centres it there.
     */
    private void place() {
        Rect w = window();
        // The larger ratio makes the shorter side exactly clipSize, so the window is covered:
        // clipSize 864 on a 1600x1200 bitmap gives max(0.54, 0.72) = 0.72, a 1152x864 picture.
        float scale = Math.max((float) clipSize / bitmap.getWidth(), (float) clipSize / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(w.exactCenterX() - bitmap.getWidth() * scale / 2,
                w.exactCenterY() - bitmap.getHeight() * scale / 2);
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The window moves with the view size, so the next draw refits the bitmap and drops any
        // pan or zoom the user made.
        placed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        if (!placed) {
            place();
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        Rect w = window();
        canvas.drawRect(0, 0, getWidth(), w.top, shade);
        canvas.drawRect(0, w.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, w.top, w.left, w.bottom, shade);
        canvas.drawRect(w.right, w.top, getWidth(), w.bottom, shade);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The picture follows the centre of the fingers that stay down.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            // On ACTION_POINTER_UP the lifting finger is still in the event. Leaving it out keeps
            // the centroid from jumping when that finger goes.
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        // Only moves pan. Other actions just reset lastX and lastY, so a finger going down or up
        // causes no jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(x - lastX, y - lastY);
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling about the focus point keeps the spot under the fingers still while zooming.
        matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * The size x size bitmap of what the window shows.
     */
    public Bitmap clip(int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            if (!placed) {
                place();
            }
            Rect w = window();
            Canvas canvas = new Canvas(out);
            // Canvas steps apply to drawing in reverse order. The matrix maps bitmap to view, the
            // translate puts the window's corner at the origin, then the scale turns clipSize into
            // size; 864 to 200 gives about 0.231.
            canvas.scale((float) size / clipSize, (float) size / clipSize);
            canvas.translate(-w.left, -w.top);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
        return out;
    }
}
