package pellarex.android.rssnews.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pellarex.android.rssnews.providers.RssNewsSettings;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.File;

/**
 * Shows a web page (an HTML feed, or an article) in a {@link WebView}.
 */
public class WebViewFragmentEx extends Fad7 {

    private static final String CLASSNAME = WebViewFragmentEx.class.getName();

    /**
     * The URL to load, as a {@link CharSequence}.
     */
    public static final String EXTRA_TARGET = CLASSNAME + ".TARGET";

    private WebView webView;

    /**
     * Returns this typed as the subclass so calls chain. The cast is unchecked, so T must match
     * the real class.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends WebViewFragmentEx> T setTarget(@Nullable CharSequence url) {
        // Writes into the existing arguments bundle. onCreateView reads the value only when no
        // saved state is restored.
        getArguments().putCharSequence(EXTRA_TARGET, url);
        return (T) this;
    }//setTarget()

    /**
     * JavaScript is enabled for the pages shown, hence the lint suppression.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // The cache lives in its own subdirectory of the app cache dir, named by RssNewsSettings.
        settings.setAppCachePath(new File(inflater.getContext().getCacheDir(), RssNewsSettings.WEB_VIEW_CACHE_DIR_NAME)
                .getPath());

        // A saved state brings back the page the user had navigated to; otherwise the target is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            final CharSequence target = getArguments().getCharSequence(EXTRA_TARGET);
            // A missing or empty target leaves the view blank.
            if (!TextUtils.isEmpty(target))
                webView.loadUrl(target.toString());
        }
        return webView;
    }//onCreateView()

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is null once the view is destroyed, and state may still be saved after that.
        if (webView != null)
            webView.saveState(outState);
    }//onSaveInstanceState()

    @Override
    public void onDestroyView() {
        // Destroyed before super and the field cleared, so a later onSaveInstanceState skips the
        // WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }//onDestroyView()

}
