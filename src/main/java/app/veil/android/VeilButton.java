package app.veil.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

/**
 * A round floating button: tap it, press and hold it, or drag it to move it. A drag ends with
 * the button snapping to the nearer side edge, and the resting place is saved.
 */
final class VeilButton extends View {
    interface Listener {
        void onTap();

        void onHold();
    }

    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable eyeOff;
    private final Drawable eye;
    private final int margin;
    private final int full;

    private int size;
    private int ringColor;
    private boolean clear;
    private boolean chatHidden;
    private boolean chatShown;

    private Listener listener;

    private int slop;
    private float downRawX, downRawY, startX, startY;
    private boolean dragging;
    private boolean held;
    private float stillX, stillY;
    // the x the snap animation is heading for, or NaN while no snap is running
    private float snapTo = Float.NaN;

    /**
     * Setting held makes the rest of the gesture ignore movement and suppresses the tap on
     * release.
     */
    private final Runnable holdStart = () -> {
        held = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (listener != null) listener.onHold();
    };

    VeilButton(Context c) {
        super(c);
        full = Ui.dp(c, 50);
        size = full;
        margin = Ui.dp(c, 8);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        eyeOff = c.getDrawable(R.drawable.ic_eye_off).mutate();
        eye = c.getDrawable(R.drawable.ic_eye).mutate();
        bg.setColor(c.getColor(R.color.veil_brand_dark));
        setElevation(Ui.dp(c, 6));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline out) {
                out.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        setAlpha(.92f);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(c, 3));
        describe();
        // Giving the view its size up front means the parent lays it out at the designed size from
        // the first pass.
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
    }

    void setListener(Listener l) {
        listener = l;
    }

    /** Resize the button to {@code percent} of its designed size, keeping it centred where it
     *  sits and on-screen. */
    void setSizePercent(int percent) {
        // The percent is held to 50–100 before scaling, so with full = 150 px, 80 gives 120 px and
        // 30 is raised to 50, giving 75 px.
        int next = Math.round(full * Math.max(50, Math.min(100, percent)) / 100f);
        if (next == size) return;
        // The centre is read before size changes, so the button grows or shrinks about the point
        // where it sat.
        float cx = getX() + size / 2f, cy = getY() + size / 2f;
        size = next;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = size;
            lp.height = size;
            setLayoutParams(lp);
        }
        requestLayout();
        View parent = (View) getParent();
        // A parent that has not been laid out yet has width 0, so repositioning is skipped until
        // there is real room to clamp against.
        if (parent != null && parent.getWidth() > 0) {
            float maxX = parent.getWidth() - size - margin;
            float maxY = parent.getHeight() - size - margin;
            setX(Math.max(margin, Math.min(maxX, cx - size / 2f)));
            setY(Math.max(margin, Math.min(maxY, cy - size / 2f)));
        }
        // the outline provider and ring read getWidth() at draw time, so invalidating is
        // enough for them to pick up the new size — no need to replace the provider
        invalidateOutline();
        invalidate();
    }

    /** Marks the button clear: drawn in the brand colour with the open eye, unless the chat is hidden. */
    void setClear(boolean on) {
        if (clear != on) {
            clear = on;
            invalidate();
        }
    }

    /** The open chat is hidden — the button shows the closed eye and says so in its description. */
    void setChatHidden(boolean on) {
        if (chatHidden != on) {
            chatHidden = on;
            describe();
            invalidate();
        }
    }

    /** The open chat is showing — the button shows the open eye unless the chat is hidden. */
    void setChatShown(boolean on) {
        if (chatShown != on) {
            chatShown = on;
            invalidate();
        }
    }

    private void describe() {
        String tap = L.t("Veil E2: tap to hide or show the open chat. Press and hold for Veil's controls.");
        setContentDescription(chatHidden ? L.t("Open chat hidden") + ". " + tap : tap);
    }

    /** A colour to ring the button with. 0 = none. */
    void setRing(int color) {
        if (ringColor != color) {
            ringColor = color;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onMeasure makes the view square, so the centre's y and the radius both equal half the
        // width.
        float cx = getWidth() / 2f, cy = cx, r = cx;
        // The open eye and full brand colour show only while the chat is not hidden and either
        // the button is clear or the open chat is showing; otherwise the closed eye.
        boolean meaningClear = !chatHidden && (clear || chatShown);
        bg.setColor(getContext().getColor(meaningClear ? R.color.veil_brand : R.color.veil_brand_dark));
        bg.setAlpha(meaningClear ? 255 : 235);
        canvas.drawCircle(cx, cy, r, bg);
        if (ringColor != 0) {
            ring.setColor(ringColor);
            // A stroke is centred on its path, so the radius is pulled in by half the stroke width
            // to keep the whole ring inside the circle.
            canvas.drawCircle(cx, cy, r - ring.getStrokeWidth() / 2f, ring);
        }
        Drawable d = meaningClear ? eye : eyeOff;
        // The icon is inset 27% of the width on each side; at 100 px that leaves a 46 px icon in
        // the middle.
        int inset = Math.round(getWidth() * .27f);
        d.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
        d.draw(canvas);
    }

    /**
     * Place the button at a proportion of the parent's area inside the margins instead of at px —
     * {@code 0} is the left or top edge, {@code 1} the right or bottom one.
     */
    void place(float fx, float fy) {
        View parent = (View) getParent();
        if (parent == null || parent.getWidth() == 0) return;
        float maxX = parent.getWidth() - size - margin;
        float maxY = parent.getHeight() - size - margin;
        // With parent width 1000, size 100 and margin 20, maxX is 880, so fx = 0.5 gives 20 + 860
        // × 0.5 = 450.
        setX(margin + (maxX - margin) * clamp(fx));
        setY(margin + (maxY - margin) * clamp(fy));
    }

    /** Where the button sits across the parent's width inside the margins, as a fraction — left
     *  edge 0, right edge 1; 1 when there is no room to move. */
    float fractionX() {
        View parent = (View) getParent();
        float maxX = parent.getWidth() - size - margin;
        return maxX <= margin ? 1f : clamp((getX() - margin) / (maxX - margin));
    }

    /** Where the button sits down the parent's height inside the margins, as a fraction — top 0,
     *  bottom 1; 0.4 when there is no room to move. */
    float fractionY() {
        View parent = (View) getParent();
        float maxY = parent.getHeight() - size - margin;
        return maxY <= margin ? .4f : clamp((getY() - margin) / (maxY - margin));
    }

    private static float clamp(float f) {
        return Math.max(0, Math.min(1, f));
    }

    void cancelHold() {
        removeCallbacks(holdStart);
    }

    private void follow(MotionEvent e, View parent) {
        // Raw screen coordinates are used because the view moves under the finger; coordinates
        // relative to the view would shift with every setX.
        float nx = startX + (e.getRawX() - downRawX);
        float ny = startY + (e.getRawY() - downRawY);
        // The position is clamped so the button stays at least margin away from every edge of the
        // parent.
        setX(Math.max(margin, Math.min(parent.getWidth() - size - margin, nx)));
        setY(Math.max(margin, Math.min(parent.getHeight() - size - margin, ny)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        View parent = (View) getParent();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a touch while the snap animation is still running ends it at its destination
                // and saves that place here, since the end action doesn't run for a cancelled
                // animation
                if (!Float.isNaN(snapTo)) {
                    animate().cancel();
                    setX(snapTo);
                    snapped();
                }
                downRawX = stillX = e.getRawX();
                downRawY = stillY = e.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                held = false;
                // The hold fires after 420 ms of touch unless a drag, a release or a new rest
                // point clears it first.
                postDelayed(holdStart, 420);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downRawX, dy = e.getRawY() - downRawY;
                // Only movement past the full slop starts a drag, and never once the hold has
                // fired, so a held finger can wander without moving the button.
                if (!dragging && !held && Math.hypot(dx, dy) > slop) {
                    dragging = true;
                    removeCallbacks(holdStart);
                } else if (!dragging && !held
                        && Math.hypot(e.getRawX() - stillX, e.getRawY() - stillY) > slop / 2f) {
                    // the finger moved more than half the slop from its rest point without
                    // starting a drag: take this as the new rest point and restart the hold timer
                    stillX = e.getRawX();
                    stillY = e.getRawY();
                    removeCallbacks(holdStart);
                    postDelayed(holdStart, 420);
                }
                if (dragging && parent != null) follow(e, parent);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(holdStart);
                // A release after a hold fires neither a tap nor a snap, since the hold already
                // delivered onHold.
                if (held) {
                    held = false;
                } else if (dragging && parent != null) {
                    // only an up event carries a last position to follow
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) follow(e, parent);
                    // snap to the nearer side edge
                    float snap = (getX() + size / 2f) < parent.getWidth() / 2f
                            ? margin : parent.getWidth() - size - margin;
                    // Recorded so a new touch during the animation can jump straight to this x and
                    // save it.
                    snapTo = snap;
                    animate().x(snap).setDuration(160)
                            .withEndAction(this::snapped)
                            .start();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return true;
    }

    /** The snap animation has come to rest — persist where it is. Called from both exits of the
     *  animation: the end action when it runs out, and directly when a second touch cancels it
     *  mid-flight. */
    private void snapped() {
        snapTo = Float.NaN;
        // The place is saved as fractions of the free area, so it still maps inside a parent of a
        // different size.
        Prefs.get(getContext()).fabPosition(fractionX(), fractionY());
    }

    @Override
    public boolean performClick() {
        super.performClick(); // the accessibility click, for an assistive service
        if (listener != null) listener.onTap();
        return true;
    }
}
