/*
 * A LinearLayout whose height is forced to 0.8 of its width, with three custom drawable states
 * (registered, has free, has new orders) for selector backgrounds. Each setter changes its flag
 * and calls refreshDrawableState only on a real change. That call makes onCreateDrawableState
 * merge the states of whichever flags are currently set.
 */
package su.zenlebex.client258_XanDriver.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client258_XanDriver.R;

public class SquareGridLayout extends LinearLayout {

    private static final int[] registeredState = {R.attr.state_registered};
    private static final int[] freeState = {R.attr.state_hasfree};
    private static final int[] newOrdersState = {R.attr.state_hasneworders};

    private boolean registered = false;
    private boolean hasFree = false;
    private boolean hasNewOrders = false;

    public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots, one per custom state, so all three can be merged at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        if (registered) {
            mergeDrawableStates(drawableState, registeredState);
        }
        if (hasFree) {
            mergeDrawableStates(drawableState, freeState);
        }
        if (hasNewOrders) {
            mergeDrawableStates(drawableState, newOrdersState);
        }

        return drawableState;
    }

    /**
     * Children are measured by super against the original height spec, then only this view's own
     * height is overridden. For example, width 250 gives height 200. The fraction is truncated by
     * intValue, so width 251 also gives 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Сначала нужно вызвать метод измерения класса-родителя.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Устанавливаем новые размеры View: ширина по ширине, а высота — ширина * 0.8
        setMeasuredDimension(getMeasuredWidth(), ((Double) (getMeasuredWidth() * 0.8)).intValue());
        // Запрашиваем повторную раскладку дочерних элементов.
        requestLayout();
    }

    /**
     * super receives the derived height instead of h, so width 500 reports height 400 whatever h
     * was.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Высота всегда ширина * 0.8
        super.onSizeChanged(w, ((Double) (w * 0.8)).intValue(), oldw, oldh);
        // Запрашиваем повторную раскладку дочерних элементов.
        requestLayout();
    }

    public void setHasNewOrders(boolean hasNewOrders) {
        if (this.hasNewOrders != hasNewOrders) {
            this.hasNewOrders = hasNewOrders;
            refreshDrawableState();
        }
    }

    public void setHasfree(boolean hasFree) {
        if (this.hasFree != hasFree) {
            this.hasFree = hasFree;
            refreshDrawableState();
        }
    }

    public void setRegistered(boolean registered) {
        if (this.registered != registered) {
            this.registered = registered;
            refreshDrawableState();
        }
    }
}
