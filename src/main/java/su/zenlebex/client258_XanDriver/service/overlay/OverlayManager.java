/*
 * Shows a floating price window over other apps while the taximeter runs and the app is in the
 * background. The constructor registers order and taximeter callbacks with the service. Their
 * handlers post to the main thread, update the stored order id and the active flag, and call
 * scheduleVisibilityCheck, which after the debounce adds or removes the windows. Two windows are
 * used: the price overlay, and a zero-size spacer at the top-left whose screen position lets
 * onTouch turn raw touch coordinates into layout coordinates. Dragging moves the overlay and saves
 * its position for addViews to read back, and a tap without movement opens MainActivity.
 */
package su.zenlebex.client258_XanDriver.service.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.common.StatusChecks;
import su.zenlebex.client258_XanDriver.foreground.MainActivity;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.service.SkatOrderCallback;
import su.zenlebex.client258_XanDriver.service.SkatTaximeterCallback;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.util.DelayedRunnables;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OverlayManager implements View.OnClickListener, View.OnTouchListener {
    private final Context context;
    private final SharedPreferences prefs;

    private final WindowManager windowManager;
    private final View overlayView;
    private final View spacerView;

    /**
     * Overlay screen position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private int clickDownX = 0;
    private int clickDownY = 0;
    /**
     * Also the overlay position at ACTION_DOWN; ACTION_MOVE ignores moves under 1 px from it until
     * a drag has begun.
     */
    private int startX;
    private int startY;

    /**
     * Offset from the finger to the overlay's top-left corner, so the corner keeps the same
     * distance from the finger while dragging.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private boolean dragged;

    /**
     * Visibility inputs: the overlay is shown only when taximeterActive is true and
     * appInForeground is false.
     */
    private boolean appInForeground = true;
    private boolean taximeterActive = false;

    /**
     * Holds an order id, not an amount: it is set from the taximeter order id and cleared when the
     * trip ends, and addViews does nothing while it is null.
     */
    private Integer displayedPrice = null;
    /**
     * Wrapped by DelayedRunnables.debounce with 1000; the body is posted to the main thread so the
     * window add and remove calls run there like the other handlers.
     */
    private final Runnable checkVisibleRunnable = DelayedRunnables.debounce(new Runnable() {
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CrashlyticsLogger.logDebug("OverlayManager", "checkIsVisibleRunnable");
                    if (taximeterActive && !appInForeground) {
                        addViews();
                    } else {
                        removeViews();
                    }
                }
            });
        }
    }, 1000);
    /**
     * Assigned in the constructor before setTaximeterActive triggers the first check, since the
     * check's body posts through it.
     */
    Handler mainHandler;

    public OverlayManager(SkatService context) {
        this.context = context;
        this.prefs = App.getPreferences(context);

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.mainHandler = new Handler(context.getMainLooper());

        this.overlayView = LayoutInflater.from(context).inflate(R.layout.overlay, null);
        this.overlayView.setOnClickListener(this);
        this.overlayView.setOnTouchListener(this);

        this.spacerView = new View(context);

        // Listeners must exist before they are registered, so createListeners runs first; the
        // final setTaximeterActive syncs with a taximeter that started before this manager was
        // built.
        createListeners();
        context.taximeterCallbacks.callbacks.register(taximeterListener);
        context.orderListeners.callbacks.register(orderListener);

        setTaximeterActive(context.taximeter.isRunning());
    }

    /**
     * Returns an intent to the system screen where the user grants draw-over-apps permission, or
     * null when it is already granted or the API level is below 23, where that permission is
     * granted at install.
     */
    public static Intent overlayPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return null;
            } else {
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
            }
        }
        return null;
    }

    /**
     * Runs the debounced check on a new thread; the show or hide decision itself is made later on
     * the main thread.
     */
    public void scheduleVisibilityCheck() {
        CrashlyticsLogger.logDebug("OverlayManager", "checkIsVisible");
        new Thread(checkVisibleRunnable).start();
    }

    SkatOrderCallback.Stub orderListener;
    public void createListeners() {
        this.orderListener = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderUpdated(final Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When StatusChecks.isAboveNinety is true for the order status, the order
                        // id and active flag are cleared and the windows removed at once rather
                        // than after the debounce.
                        if (StatusChecks.isAboveNinety(order.getStatus())) {
                            setDisplayedPrice(null);
                            setTaximeterActive(false);
                            removeViews();
                        }
                    }
                });
            }

            @Override
            public void onOrderStatus(int orderId, int status) {

            }
        };

        taximeterListener = new SkatTaximeterCallback.Stub() {
            @Override
            public void onTaximeterData(final int orderId, final TaximeterData data) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first data after a clear schedules a check, because addViews
                        // returned early while displayedPrice was null; later ticks just refresh
                        // the text.
                        boolean priceWasMissing = displayedPrice == null;
                        setDisplayedPrice(orderId);
                        if (priceWasMissing) {
                            scheduleVisibilityCheck();
                        }
                        // The price arrives in hundredths, e.g. 12345 becomes 123.45.
                        updatePrice(BigDecimal.valueOf((double) data.getPrice() / 100.0));
                    }
                });
            }

            @Override
            public void onOrderUpdate(final Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null order clears the id, so addViews keeps the overlay hidden even
                        // though the taximeter is marked active.
                        setDisplayedPrice(order != null ? order.getId() : null);
                        setTaximeterActive(true);
                    }
                });
            }

            @Override
            public void onResultReady(Order order, TaxometrResult result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayedPrice(null);
                        setTaximeterActive(false);
                        removeViews();
                    }
                });
            }

            @Override
            public void onRateUpdated(int id, Rate rate) {

            }
        };
    }
    SkatTaximeterCallback.Stub taximeterListener;

    public boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * WindowManager throws IllegalArgumentException for a view that is not attached; it is caught
     * so this can be called whether or not the windows are shown.
     */
    public void removeViews() {
        try {
            windowManager.removeView(overlayView);
            windowManager.removeView(spacerView);
        } catch (IllegalArgumentException e) {
        }
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    public void setAppInForeground(boolean appInForeground) {
        CrashlyticsLogger.logDebug("OverlayManager", "setAppInForeground: " + appInForeground);
        this.appInForeground = appInForeground;
        scheduleVisibilityCheck();
    }

    public void setTaximeterActive(boolean taximeterIsActive) {
        CrashlyticsLogger.logDebug("OverlayManager", "setTaximeterIsActive: " + taximeterIsActive);
        this.taximeterActive = taximeterIsActive;
        scheduleVisibilityCheck();
    }

    public void addViews() {
        // Without an order id or the overlay permission nothing is shown.
        if (displayedPrice == null ||
                !hasOverlayPermission(context)) {
            return;
        }

        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // spacer
        WindowManager.LayoutParams spacerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // A zero-size window pinned at the window origin; onTouch reads its screen location to
        // learn where layout coordinate (0, 0) lies on screen.
        spacerParams.gravity = Gravity.START | Gravity.TOP;
        spacerParams.x = 0;
        spacerParams.y = 0;
        spacerParams.width = 0;
        spacerParams.height = 0;
        try {
            windowManager.addView(spacerView, spacerParams);
        } catch (IllegalStateException e) {
            //already added
        }

        // Position saved by the last drag; when none is stored, 0, 0 puts the overlay at the
        // top-left.
        int x = prefs.getInt("overlay_x", 0);
        int y = prefs.getInt("overlay_y", 0);

        // Not focusable and not touch-modal, so touches outside the small window and key input
        // still reach the app underneath.
        int overlayFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                overlayFlags,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.START | Gravity.TOP;
        overlayParams.x = x;
        overlayParams.y = y;
        try {
            windowManager.addView(overlayView, overlayParams);
        } catch (IllegalStateException e) {
            // already added
        }
    }

    public void setDisplayedPrice(Integer price) {
        this.displayedPrice = price;
    }

    public void updatePrice(BigDecimal pr) {
        final TextView priceView = overlayView.findViewById(R.id.priceText);
        if (priceView == null) {
            return;
        }
        // English locale keeps a dot as the decimal separator, and two places are always shown,
        // e.g. 7 as 7.00.
        priceView.setText(String.format(Locale.ENGLISH, "%.2f", pr));
        final TextView currencyView = overlayView.findViewById(R.id.currencyText);
        if (currencyView == null) {
            return;
        }
        currencyView.setText(AppConfig.getInstance(context).currency);
    }

    @Override
    public void onClick(View v) {
        // Opens MainActivity as a launcher start; FLAG_ACTIVITY_NEW_TASK is needed because the
        // context is a service, not an activity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!view.equals(overlayView)) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();

            dragged = false;

            // Records the overlay's on-screen corner and the finger's offset from it; e.g. corner
            // (150, 460) with the finger at (200, 500) gives offset (-50, -40).
            int[] location = new int[2];
            overlayView.getLocationOnScreen(location);
            startX = location[0];
            startY = location[1];

            clickDownX = location[0];
            clickDownY = location[1];

            touchOffsetX = location[0] - rawX;
            touchOffsetY = location[1] - rawY;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] location = new int[2];
            // Screen position of the spacer, and so of layout coordinate (0, 0), used to turn
            // screen coordinates into layout params.
            spacerView.getLocationOnScreen(location);

            float rawX = event.getRawX();
            float rawY = event.getRawY();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();

            // New corner on screen: with offset (-50, -40) and the finger at (260, 540) it is
            // (210, 500).
            int x = (int) (rawX + touchOffsetX);
            int y = (int) (rawY + touchOffsetY);

            // Until a drag starts, moves under one pixel are ignored so tiny jitter does not move
            // the window.
            if (Math.abs(x - startX) < 1 && Math.abs(y - startY) < 1 && !dragged) {
                return false;
            }

            // Subtracting the spacer position converts to layout coordinates; with the spacer at
            // (0, 63) the example gives (210, 437).
            params.x = x - location[0];
            params.y = y - location[1];

            windowManager.updateViewLayout(overlayView, params);

            dragged = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            // Stores the final layout position so the next addViews restores it.
            prefs.edit()
                    .putInt("overlay_x", params.x)
                    .putInt("overlay_y", params.y)
                    .apply();

            int[] location = new int[2];
            overlayView.getLocationOnScreen(location);
            // If the overlay moved under 5 px on each axis since ACTION_DOWN, the gesture counts
            // as a tap and onClick runs through performClick.
            if (Math.abs(location[0] - clickDownX) < 5 && Math.abs(location[1] - clickDownY) < 5) {
                overlayView.performClick();
                return true;
            }
            return true;
        }

        // Other actions, such as ACTION_CANCEL, are not consumed.
        return false;
    }
}
