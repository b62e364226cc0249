/*
 * Full-screen photo view with pinch zoom, drag panning and double-tap toggling. The constructor
 * decodes a downsampled bitmap and wires two gesture detectors that both receive every touch
 * event. fit scales the bitmap to the view at zoom 1, and zoom stays between 1 and 5. left and top
 * are the screen position of the bitmap's top-left corner, and bound keeps them in range after
 * every change. onSizeChanged resets the view to the fitted, centered state, and release frees the
 * bitmap.
 */
package com.lorletor.rental;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;

final class PhotoViewerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private Bitmap bitmap;
    private float fit = 1f;
    private float zoom = 1f;
    private float left;
    private float top;

    PhotoViewerView(Context context, File source) throws IOException {
        super(context);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        // Rejects files whose dimensions cannot be read and files over 25,000,000 bytes before any
        // pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || source.length() > BackupArchive.PHOTO_LIMIT) 
            throw new IOException("無法讀取照片，請確認照片檔案或從備份還原");
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2048) bounds.inSampleSize *= 2;
        bitmap = BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bitmap == null) throw new IOException("無法讀取照片");
        SharedPreferences preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        boolean tech = "tech".equals(AppAppearance.normalize(preferences.getString("style", "warm")));
        setBackgroundColor(tech ? AppAppearance.color(true, AppAppearance.Role.BACKGROUND) : Color.rgb(35, 32, 29));
        setContentDescription("照片大圖，可雙指縮放、拖曳及雙點還原");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the pinch result to the 1 to 5 range before rescaling around the fingers.
                float target = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                scaleAt(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Anything above 1.05 counts as zoomed and resets to 1; otherwise it zooms to 2.5
                // at the tap point.
                scaleAt(zoom > 1.05f ? 1f : 2.5f, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent firstEvent, MotionEvent event, float distanceX, float distanceY) {
                // Pans only while zoomed and not pinching. distanceX and distanceY run from the
                // new point back to the old one, so they are subtracted.
                if (!pinch.isInProgress() && zoom > 1f) {
                    left -= distanceX;
                    top -= distanceY;
                    bound();
                    invalidate();
                }
                return true;
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Keeps the image point under the focus fixed on screen. Example: focus 100, left 0, zoom 1 to
     * 2 gives left = 100 - 100 * 2 = -100, so the pixel that was at screen x 100 is still there.
     */
    private void scaleAt(float target, float focusX, float focusY) {
        float ratio = target / zoom;
        left = focusX - (focusX - left) * ratio;
        top = focusY - (focusY - top) * ratio;
        zoom = target;
        bound();
        invalidate();
    }

    private void bound() {
        if (bitmap == null) return;
        float width = bitmap.getWidth() * fit * zoom;
        float height = bitmap.getHeight() * fit * zoom;
        // An image narrower than the view is centered; a wider one is clamped so no edge gap
        // shows. Example: view 1000 and image 1500 keep left between -500 and 0.
        left = width <= getWidth() ? (getWidth() - width) / 2f : Math.max(getWidth() - width, Math.min(0f, left));
        top = height <= getHeight() ? (getHeight() - height) / 2f : Math.max(getHeight() - height, Math.min(0f, top));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (bitmap != null) {
            // Picks the smaller axis ratio so the whole bitmap fits at zoom 1.
            fit = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            zoom = 1f;
            bound();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.save();
        // Translating before scaling keeps left and top in screen pixels while the bitmap is drawn
        // at its own size.
        canvas.translate(left, top);
        canvas.scale(fit * zoom, fit * zoom);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Always returns true so the rest of the gesture stream keeps arriving.
        return true;
    }

    void release() {
        Bitmap old = bitmap;
        // The field is cleared before recycling so bound and onDraw skip the freed bitmap. After
        // release the view draws nothing.
        bitmap = null;
        if (old != null) old.recycle();
    }
}
