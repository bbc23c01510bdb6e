/*
 * A ListView whose empty view shows either a loading panel or an empty-list panel. It starts in
 * the loading state. setLoading stores the flag and reapplies the panels' visibility. setAdapter
 * registers an observer that ends loading on every data change.
 */
package su.zenlebex.client258_XanDriver.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import su.zenlebex.client258_XanDriver.R;

public class LoadingListView extends ListView {

    private boolean loading = true;

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing unless an empty view is set and holds both child layouts. The two panels always
     * get opposite visibility.
     */
    private void updateEmptyView() {
        View emptyView = getEmptyView();
        if (emptyView == null) {
            return;
        }
        LinearLayout emptyLayout = (LinearLayout)emptyView.findViewById(R.id.emptyListEmpty);
        LinearLayout loadingLayout = (LinearLayout)emptyView.findViewById(R.id.emptyListLoading);
        if (emptyLayout != null && loadingLayout != null) {
            emptyLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateEmptyView();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any data change ends the loading state, even one that leaves the list empty, so the
        // empty panel then appears.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                LoadingListView.this.setLoading(false);
            }

            @Override
            public void onInvalidated() {
            }
        });
    }

}
