/*
 * Supplies rows of Article data to a ListView. setArticles copies the given list into the
 * adapter's own list and tells the view to redraw. getView inflates item_article only when there
 * is no recycled view, keeps the row's two TextViews in a ViewHolder stored as the view's tag, and
 * calls bindView to fill in the title and the formatted date.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.articles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class ArticleAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView titleView;
        public TextView timestampView;
    }

    Context context;
    private List<Article> articles = new ArrayList<>();

    public ArticleAdapter(Context context) {
        this.context = context;
    }

    private ViewHolder createViewHolder(View v)
    {
        ViewHolder holder = new ViewHolder();
        holder.titleView = v.findViewById(R.id.titleText);
        holder.timestampView = v.findViewById(R.id.timestampText);
        return holder;
    }

    public void bindView(ViewHolder holder, Article notification)
    {
        // An empty title is shown as "No title" so that the row is never blank.
        holder.titleView.setText(!CommonUtils.isEmpty(notification.getTitle()) ?
                notification.getTitle() : "No title");

        holder.timestampView.setText(notification.getFormattedDate());
    }

    public void setArticles(List<Article> articles)
    {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list are not seen until the next setArticles call. A null argument simply empties the
        // adapter.
        this.articles.clear();
        if (articles != null) {
            this.articles.addAll(articles);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id names a different article after the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final Article notification = (Article) getItem(position);

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_article, parent, false);

            holder = createViewHolder(convertView);

            convertView.setTag(holder);
        }
        else {
            // A recycled row already carries the holder that was attached as its tag when the row
            // was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null)
        {
            bindView(holder, notification);
        }

        return convertView;
    }
}
