/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which no package registry serves.
 * Written from the app's calls (ActiveOrderFragment); only the members the app uses.
 */
package me.toptas.fancyshowcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dimmed layer over the whole activity with a hole around the focused view and a title. A touch
 * anywhere dismisses it. With {@link Builder#showOnce(String)} it is shown only the first time for
 * that id, remembered across restarts.
 */
@SuppressLint("ViewConstructor")
public class FancyShowCaseView extends FrameLayout {

    private static final String PREFS = "FancyShowCaseView";

    private final Activity activity;
    private final View focusView;
    private final String showOnceId;
    private final boolean autoTextPosition;
    private final TextView titleView;
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        showOnceId = builder.showOnceId;
        autoTextPosition = builder.autoTextPosition;
        setWillNotDraw(false);
        setClickable(true);
        setFitsSystemWindows(builder.fitSystemWindows);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        titleView = new TextView(activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Adds the layer over the activity, unless it was already shown once for its id.
     */
    public void show() {
        if (showOnceId != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(showOnceId, false)) {
                return;
            }
            prefs.edit().putBoolean(showOnceId, true).apply();
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateHole();
        if (autoTextPosition && focusView != null && !hole.isEmpty()) {
            // the title goes on the side of the focused view that has more room
            float room = getHeight() - hole.bottom;
            float y = hole.top > room ? hole.top - titleView.getHeight() : hole.bottom;
            titleView.setTranslationY(y - titleView.getTop());
        }
    }

    private void updateHole() {
        hole.setEmpty();
        if (focusView == null || focusView.getWidth() == 0) {
            return;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        focusView.getLocationInWindow(target);
        float x = target[0] - own[0];
        float y = target[1] - own[1];
        hole.set(x, y, x + focusView.getWidth(), y + focusView.getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateHole();
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(0xCC000000);
        if (!hole.isEmpty()) {
            float radius = 8 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(hole, radius, radius, holePaint);
        }
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }

    /**
     * Collects the settings of a {@link FancyShowCaseView}.
     */
    public static class Builder {
        private final Activity activity;
        private String title;
        private View focusView;
        private String showOnceId;
        private boolean autoTextPosition;
        private boolean fitSystemWindows;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** Puts the title above or below the focused view, where there is more room. */
        public Builder enableAutoTextPosition() {
            autoTextPosition = true;
            return this;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        /** The hole is always a rounded rectangle here, the one shape the app asks for. */
        public Builder focusShape(FocusShape shape) {
            return this;
        }

        /** Shows the view only the first time for this id. */
        public Builder showOnce(String id) {
            showOnceId = id;
            return this;
        }

        public Builder fitSystemWindows(boolean fit) {
            fitSystemWindows = fit;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
