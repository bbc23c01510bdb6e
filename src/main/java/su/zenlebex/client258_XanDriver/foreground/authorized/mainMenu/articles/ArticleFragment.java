/*
 * Shows one article, chosen by the "articleId" argument, by rendering its Markdown text as HTML in
 * a WebView. Articles arrive in two ways: fetchArticle asks the bound service directly once both
 * the id and the service exist, and the callback registered in onServiceReady posts each article
 * the service pushes onto the main thread. showArticle keeps the article even before the view
 * exists, so that onCreateView can render it later. A null text switches the screen to its loading
 * layout until a later delivery arrives. WebView page events clear the loading state, and
 * pull-to-refresh runs fetchArticle again.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.articles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.anddown.AndDown;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.service.ArticlesCallback;
import su.zenlebex.client258_XanDriver.util.AssetUtils;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

public class ArticleFragment extends BaseFragment {

    View rootView;

    Handler handler;
    ArticlesCallback.Stub callback;

    /**
     * Stays null until onCreate reads the arguments, and fetchArticle does nothing while it is
     * null.
     */
    Integer articleId;

    Article article;
    /**
     * Holds the HTML template with the style already filled in. It is built on the first buildHtml
     * call and reused for every later article shown by this fragment instance.
     */
    String cachedHtml = null;

    AndDown markdown = new AndDown();

    /**
     * Reads notifications.css and replaces each {{name}} placeholder with a value taken from the
     * theme. For example, {{textColor}} becomes the color of baseFontColor. A missing or empty
     * stylesheet produces no style at all.
     */
    private String buildStyle()
    {
        String styleTemplate = AssetUtils.readAsset("notifications.css", requireContext());
        if (CommonUtils.isEmpty(styleTemplate)) { return ""; }
        Map<String, String> variables = new HashMap<>();
        variables.put("textSize", String.valueOf(ThemeUtils.getDimension(requireContext(), R.attr.baseFontSize, true)));
        variables.put("largeTextSize", String.valueOf(ThemeUtils.getDimension(requireContext(), R.attr.largeFontSize, true)));
        variables.put("textColor", ThemeUtils.getThemeColor(R.attr.baseFontColor));
        variables.put("backColor", ThemeUtils.getThemeColor(R.attr.backColor));
        variables.put("linkColor", ThemeUtils.getThemeColor(R.attr.primaryButtonBackground));
        variables.put("linkActiveColor", ThemeUtils.getThemeColor(R.attr.primaryButtonActiveBackground));
        String result = styleTemplate;
        for (Map.Entry<String, String> entry : variables.entrySet())
        {
            // replaceAll takes a regular expression, so the braces are escaped to match the
            // literal {{key}} text.
            result = result.replaceAll("\\{\\{" + entry.getKey() + "\\}\\}", entry.getValue());
        }
        return result;
    }

    private String buildHtml(String title, String articleText)
    {
        if (cachedHtml == null) {
            String htmlTemplate = AssetUtils.readAsset("notifications.html", requireContext());
            // Only the style is filled in here. {{body}} and {{title}} stay in the cache as
            // placeholders, so each call fills them into its own copy.
            cachedHtml = htmlTemplate.replace("{{style}}", buildStyle());
        }
        String htmlBody = cachedHtml;
        htmlBody = htmlBody.replace("{{body}}", articleText);
        // With a null title, the {{title}} placeholder is left in the page unchanged.
        if (title != null) {
            htmlBody = htmlBody.replace("{{title}}", title);
        }
        return htmlBody;
    }

    public void createCallback()
    {
        // The handler must already exist, because every pushed article is posted to it. This keeps
        // showArticle, which touches views, on the main looper.
        callback = new ArticlesCallback.Stub() {
            @Override
            public void onArticlesReceived(List<Article> articles) throws RemoteException { }

            @Override
            public void onArticleReceived(Article article) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showArticle(article);
                    }
                });
            }
        };
    }

    /**
     * Does nothing until both the id and the service are present. It is called from several
     * lifecycle points, so whichever of them comes last triggers the fetch. A RemoteException stops
     * the refresh indicator and otherwise leaves the current screen as it is.
     */
    protected void fetchArticle()
    {
        if (articleId != null && service != null)
        {
            CrashlyticsLogger.logDebug("ArticleFragment",
                    String.format(Locale.US, "Fetching article #%d", articleId));
            try {
                // The article is shown synchronously on the calling thread. A null result just
                // clears the stored article.
                Article existing = service.getArticle(articleId);
                showArticle(existing);
            } catch (RemoteException e) {
                if (rootView != null) {
                    SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
                    webViewWrapper.setRefreshing(false);
                }
            }
        }
    }

    protected void showArticle(Article article)
    {
        CrashlyticsLogger.logDebug("ArticleFragment",
                String.format(Locale.US, "Loading article %s", article != null ? article.toJson().toString() : null));
        // The article is stored before the view checks below, so an article that arrives before
        // onCreateView is rendered there instead of being lost.
        this.article = article;
        if (this.article == null) { return; }
        if (rootView == null) { return; }
        String title = this.article.getTitle();
        String articleText = this.article.getText();
        if (articleText != null) {
            // Turns literal backslash-n pairs in the text into real line breaks before the
            // Markdown conversion.
            articleText = articleText.replace("\\n", "\n");
        }
        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(article.getTitle());
        WebView webView = rootView.findViewById(R.id.webView);
        // Stops any load still running for an earlier article before deciding what to show.
        webView.stopLoading();
        if (articleText == null)
        {
            // Loading stays on until text arrives through the callback or through a later fetch.
            setLoading(true);
            CrashlyticsLogger.logDebug("ArticleFragment",
                    "Article text is null, waiting for article updated");
            return;
        }
        String markdownHtml  = markdown.markdownToHtml(articleText);
        String html = buildHtml(title, markdownHtml);
        // Using the assets folder as the base URL lets the page refer to bundled files by relative
        // path.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
        CrashlyticsLogger.logDebug("ArticleFragment",
                "Article text shown");
    }

    /**
     * Needs rootView. Its callers reach it only after the view exists: showArticle checks for the
     * view first, and the WebView callbacks are set in onCreateView.
     */
    protected void setLoading(boolean isLoading)
    {
        SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setRefreshing(isLoading);
        LinearLayout loadingLayout = rootView.findViewById(R.id.loadingLayout);
        if (isLoading) {
            webViewWrapper.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            webViewWrapper.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void refresh()
    {
        // Turns the spinner on itself, because fetchArticle only turns it off on a
        // RemoteException.
        SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setRefreshing(true);
        fetchArticle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The handler is created before createCallback, because the callback posts to it.
        handler = new Handler(requireContext().getMainLooper());
        createCallback();

        super.onCreate(savedInstanceState);

        // A missing argument gives 0 rather than null, so fetchArticle still runs, using id 0.
        articleId = getArguments().getInt("articleId", 0);
        fetchArticle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_article, container, false);
        final WebView webView = rootView.findViewById(R.id.webView);
        // A fully transparent background lets whatever sits behind the WebView show through.
        webView.setBackgroundColor(0x00);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Both events end the loading state, so the content becomes visible as soon as it
                // is first drawn.
                setLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link stays inside the WebView only when its host appears as a substring of the
                // current page URL. Any other link is handed to the system, and true is returned
                // even when no app can open it, which cancels the load.
                if (view.getUrl() != null && request.getUrl() != null &&
                        request.getUrl().getHost() != null &&
                        view.getUrl().contains(request.getUrl().getHost())) {
                    return false;
                }

                // Links to other hosts are opened outside the app
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CrashlyticsLogger.logException("ArticleFragment", e);
                }
                return true;
            }
        });

        final SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // setOnScrollChangeListener needs API 23, so on older versions pull-to-refresh stays
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Pull-to-refresh is only allowed while the page is scrolled to the top
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    webViewWrapper.setEnabled(scrollY == 0);
                }
            });
        } else {
            webViewWrapper.setEnabled(false);
        }

        // Renders an article that was fetched or pushed before the view was created.
        if (article != null) {
            showArticle(this.article);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Each resume listens for this service event and fetches the article again
                // whenever it fires.
                serviceEvents.listen("SkatServiceState", 8, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        fetchArticle();
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("articleId", articleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            // Registration lets the service push articles into showArticle through the callback.
            service.registerArticlesListener(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Fetches only when no article has been delivered yet, including a null result from an
        // earlier fetch.
        if (this.article == null) {
            fetchArticle();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // The service may already be gone after the base class runs, and then there is nothing to
        // unregister from.
        if (service == null) { return; }
        try {
            service.unregisterArticlesListener(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
