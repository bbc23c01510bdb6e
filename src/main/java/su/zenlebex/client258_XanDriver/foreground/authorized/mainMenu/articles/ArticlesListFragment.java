/*
 * Lists the articles from the bound service and opens one when it is tapped. Requests made on
 * service ready, on resume and on pull-to-refresh only ask the service for the list. The list
 * itself comes back through the callback, which posts it to the main thread, gives it to the
 * adapter and stops the refresh spinner. A tap passes the article's id to the article screen under
 * "articleId".
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.articles;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.service.ArticlesCallback;

public class ArticlesListFragment
        extends BaseFragment
        implements AdapterView.OnItemClickListener {

    Handler handler;

    ArticleAdapter adapter;
    View rootView;

    ArticlesCallback.Stub callback;

    public ArticlesListFragment() {
        // The callback is built at construction time, so it already exists when onServiceReady
        // registers it.
        createCallback();
    }

    public void createCallback()
    {
        callback = new ArticlesCallback.Stub() {
            @Override
            public void onArticlesReceived(final List<Article> articles) throws RemoteException {
                // Lists may be delivered off the main thread, so the adapter update and the
                // spinner change are posted to the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Depends on adapter and rootView, which are both set in onCreateView.
                        adapter.setArticles(articles);
                        SwipeRefreshLayout swiper = rootView.findViewById(R.id.articlesListWrapper);
                        swiper.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onArticleReceived(Article article) throws RemoteException { }
        };
    }

    @Override
    public void onAttach(Context context) {
        // The handler runs on the main looper of the context this fragment attaches to.
        handler = new Handler(context.getMainLooper());
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);

        adapter = new ArticleAdapter(requireContext());
        final ListView list = rootView.findViewById(R.id.articlesList);
        // The emptyList view is shown in place of the list whenever the adapter has no items.
        list.setEmptyView(rootView.findViewById(R.id.emptyList));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        final SwipeRefreshLayout swiper = rootView.findViewById(R.id.articlesListWrapper);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no service nothing can be requested, and no reply would ever stop the
                // spinner, so it is stopped at once.
                if (service == null) { swiper.setRefreshing(false); return; }
                swiper.setRefreshing(true);
                try {
                    service.requestArticleList();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed request produces no callback, so the spinner is stopped here.
                    swiper.setRefreshing(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final Article clicked = (Article) adapter.getItem(position);

        Bundle bundle = new Bundle();
        // ArticleFragment reads this same key in onCreate.
        bundle.putInt("articleId", clicked.getId());
        navigateTo(R.id.action_articlesListFragment_to_articleFragment, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the service is bound, the first request is made in onServiceReady instead.
        if (service == null) { return; }
        try {
            service.requestArticleList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        if (service == null) { return; }
        try {
            // The listener is registered before the request so that the reply has a receiver.
            service.registerArticlesListener(callback);
            service.requestArticleList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // The base class may already have cleared the service, and then there is nothing to
        // unregister from.
        if (service == null) { return; }
        try {
            service.unregisterArticlesListener(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
