/*
 * A LinearLayout that adds a custom "active" drawable state so selector backgrounds can style it.
 * setActive refreshes drawable state only when the flag really changes.
 */
package su.zenlebex.client258_XanDriver.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client258_XanDriver.R;

public class OrderItemLayout extends LinearLayout {

    private static final int[] activeState = {R.attr.state_active};

    private boolean active = false;

    public OrderItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves room for the extra state before merging. The active state is appended only
        // while the flag is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (active) {
            mergeDrawableStates(drawableState, activeState);
        }

        return drawableState;
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            refreshDrawableState();
        }
    }

}
