package su.zenlebex.client258_XanDriver.util;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Gives a view's layout weight a getter and setter, so an ObjectAnimator can animate "weight".
 */
public class LayoutWeightHelper {

    private final View view;

    public LayoutWeightHelper(View view) {
        this.view = view;
    }

    public float getWeight() {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    public void setWeight(float weight) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
        view.requestLayout();
    }
}
