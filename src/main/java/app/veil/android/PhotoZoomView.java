package app.veil.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * In-app full-screen photo viewer with explicit multi-touch: pinch to zoom
 * towards the fingers, drag to pan, and dismiss by releasing at (or near) fit
 * scale. No dependencies, and the matrix is resolution independent so it zooms
 * crisply to the full-resolution original.
 */
final class PhotoZoomView extends View {

    /**
     * Callback to the owner; onClosed fires only after close() has finished its exit animation.
     */
    interface Listener {

        /** Fired once the exit animation has finished. */
        void onClosed();
    }

    private final Listener listener;
    private final RectF start;            // rectangle the image starts in and returns to on close
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private Bitmap bmp;
    /**
     * Scale at which the image fits the start rect, or the view when there is no start rect. The
     * zoom limits and the dismiss threshold are all relative to it.
     */
    private float fit;

    private final float[] matrixValues = new float[9];
    private float lastX, lastY, lastSpan;

    private boolean closing;
    private ValueAnimator settle;

    PhotoZoomView(Context ctx, Bitmap bitmap, RectF fromRect, Listener l) {
        super(ctx);
        bmp = bitmap;
        start = fromRect;
        listener = l;
        setBackgroundColor(0xFF000000);
        setClickable(true);      // swallow touches so they never reach the view below
        bitmap.setHasMipMap(true); // crisp, alias-free downscale at fit scale
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Only the first layout homes the image. Later size changes keep the current transform and
        // fit.
        if (ow == 0 && oh == 0) home(matrix);   // first layout: place the image in the start rect
    }

    /** Sets the matrix that fits the image into the start rect, or centred in the view when there is none. */
    private void home(Matrix m) {
        RectF from = start;
        // A start rect under 8 px on either side counts as unusable. For example, a 4000x3000
        // bitmap in a 1080x1920 view gets fs 0.27, so it is drawn 1080x810 with its top at 555.
        if (from == null || from.width() < 8 || from.height() < 8) {
            	// No usable start rect: centre the image fitted instead.
			float fs = Math.min(getWidth() / (float) bmp.getWidth(), getHeight() / (float) bmp.getHeight());
			float fw = bmp.getWidth() * fs;
			float fh = bmp.getHeight() * fs;
			from = new RectF((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        }
        // Uniform scale so the whole image fits inside the rect. For example, 4000x3000 into
        // 400x300 gives fit 0.1.
        fit = Math.min(from.width() / bmp.getWidth(), from.height() / bmp.getHeight());
        float fittedW = bmp.getWidth() * fit;
        float fittedH = bmp.getHeight() * fit;
        m.reset();
        m.postScale(fit, fit);
        m.postTranslate(from.centerX() - fittedW / 2, from.centerY() - fittedH / 2);
    }

    /**
     * Hot-swap the image under the current pinch/pan, preserving the exact
     * projected pixels so a zoom already in progress never jumps or resets.
     */
    void swap(Bitmap replacement) {
        // Ignored during the exit animation, because its target was computed from the current
        // bitmap's size.
        if (replacement == null || replacement == bmp || closing) return;
        float rx = bmp.getWidth() / (float) replacement.getWidth();
        float ry = bmp.getHeight() / (float) replacement.getHeight();
        if (settle != null) settle.cancel(); // freeze the current view, no animation fighting the swap
        // Pre-scaling in image space keeps every projected pixel identical.
        matrix.preScale(rx, ry);
        bmp = replacement;
        replacement.setHasMipMap(true);
        // Only fit is wanted here; using a scratch matrix leaves the live transform untouched.
        home(new Matrix()); // recompute the fit scale for the new bitmap
        invalidate();
    }

    /**
     * A flattened copy of the current view (image plus black backdrop) at the
     * current transform, or null if it cannot be produced.
     */
    Bitmap still() {
        if (getWidth() < 1 || getHeight() < 1) return null;
        // Catching Throwable also covers OutOfMemoryError from createBitmap, so a failed capture
        // returns null instead of crashing.
        try {
            Bitmap out = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(0xFF000000);
            c.drawBitmap(bmp, matrix, paint);
            return out;
        } catch (Throwable err) {
            return null;
        }
    }

    /** True while this view is showing the given bitmap. */
    boolean showing(Bitmap b) {
        return b == bmp;
    }

    /**
     * No rotation or skew is ever applied, so the horizontal scale entry is the zoom level.
     */
    private float scale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private float maxScale() {
        // For example, fit 0.1 allows zooming to 4, and fit 0.75 allows 6.
        return Math.max(fit * 8f, 4f);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bmp, matrix, paint);
    }

    /**
     * Stores the centroid and the mean finger distance from it as the reference for the next move,
     * skipping pointer index exclude. With one finger the span is 0, which disables pinching until
     * a second finger lands. With no fingers left, the previous reference stays.
     */
    private void reference(MotionEvent event, int exclude) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == exclude) continue;
            sx += event.getX(i); sy += event.getY(i); n++;
        }
        if (n == 0) return;
        lastX = sx / n;
        lastY = sy / n;
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == exclude) continue;
            span += (float) Math.hypot(event.getX(i) - lastX, event.getY(i) - lastY);
        }
        lastSpan = n > 1 ? span / n : 0;
    }

    /** Touch handling; also callable directly with events from elsewhere. */
    boolean handle(MotionEvent event) {
        // Once close() has started, every event is consumed and ignored.
        if (closing) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (settle != null) settle.cancel();
                reference(event, -1);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int n = event.getPointerCount();
                float cx = 0, cy = 0;
                for (int i = 0; i < n; i++) { cx += event.getX(i); cy += event.getY(i); }
                cx /= n; cy /= n;
                if (n > 1 && lastSpan > 0) {
                    float span = 0;
                    for (int i = 0; i < n; i++) span += (float) Math.hypot(event.getX(i) - cx, event.getY(i) - cy);
                    span /= n;
                    float factor = span / lastSpan;
                    float current = scale();
                    // The zoom is clamped between 0.6 fit and maxScale, then factor is re-derived
                    // so the clamp holds. For example, current 2, factor 3 and max 4 give target 4
                    // and factor 2.
                    float target = Math.max(fit * 0.6f, Math.min(maxScale(), current * factor));
                    factor = target / current;
                    matrix.postScale(factor, factor, lastX, lastY); // about the previous focus (fingers stay over content)
                    lastSpan = span;
                }
				// Pans by the centroid's movement, so a pinch can pan at the same time.
				matrix.postTranslate(cx - lastX, cy - lastY);
                lastX = cx; lastY = cy;
                if (scale() >= fit) keepOnScreen(matrix); // below fit scale the image may move freely
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Allows 3% over fit. ACTION_CANCEL dismisses under the same rule.
                if (scale() <= fit * 1.03f) {
					// Released at (or near) fit scale: dismiss.
					close();
                } else {
                    // Clamps a copy, so the correction is animated rather than snapped.
                    Matrix end = new Matrix(matrix);
                    keepOnScreen(end);
					animateTo(end, null);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Re-references without the lifted finger, so the next move does not jump.
                reference(event, event.getActionIndex());
                return true;
        }
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return handle(event);
    }

    /** Clamp translation so the photo cannot be dragged fully off screen. */
    private void keepOnScreen(Matrix m) {
        RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        m.mapRect(r);
        float dx = 0, dy = 0;
        float w = getWidth(), h = getHeight();
        // Per axis, a smaller image is centred and a larger one has any edge gap removed. For
        // example, in a 1080 wide view, a 2000 wide image with left at 100 shifts by -100.
        if (r.width() <= w) dx = (w - r.width()) / 2 - r.left;
        else if (r.left > 0) dx = -r.left;
		else if (r.right < w) dx = w - r.right;
        if (r.height() <= h) dy = (h - r.height()) / 2 - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < h) dy = h - r.bottom;
        m.postTranslate(dx, dy);
    }

    /**
     * Interpolates all nine matrix values over 180 ms. Starting a new settle cancels the running
     * one.
     */
    private void animateTo(Matrix to, final Runnable done) {
        if (settle != null) settle.cancel();
        final float[] from = new float[9], dest = new float[9];
        matrix.getValues(from);
        to.getValues(dest);
        final float[] frame = new float[9];
        settle = ValueAnimator.ofFloat(0f, 1f);
        settle.setDuration(180);
        settle.setInterpolator(new DecelerateInterpolator());
        settle.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
			for (int i = 0; i < 9; i++) frame[i] = from[i] + (dest[i] - from[i]) * t;
            matrix.setValues(frame);
            invalidate();
        });
        // cancel() also triggers onAnimationEnd; the flag keeps done from running after a cancel.
        if (done != null) settle.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

			@Override public void onAnimationCancel(Animator an) { cancelled = true; }
			@Override public void onAnimationEnd(Animator an) { if (!cancelled) done.run(); }
        });
        settle.start();
    }

    /** Shrink back into the start rect, then report closed. */
    void close() {
        if (closing) return;
        // Set before animating, so touches and swaps stop at once.
        closing = true;
        Matrix back = new Matrix();
        home(back);
        animateTo(back, listener::onClosed);
    }
}
