/*
 * Drives a WebViewFragment's page display. While a page loads, the owner's spinner shows and its
 * web view hides; when loading finishes, this swaps them back and registers the owner as the
 * view's one-time listener. Every navigation goes to WebViewFragment.openUrl instead of default
 * loading, and load errors switch the owner to its offline page.
 */
package app.map;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public final class OfflineWebViewClient extends WebViewClient {

    /**
     * The owner's views are read fresh on each callback, so views nulled after onDestroyView are
     * skipped.
     */
    public final WebViewFragment owner;

    public OfflineWebViewClient(WebViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (owner.progressBar != null) {
            owner.progressBar.setVisibility(View.GONE);
        }
        if (owner.webView != null) {
            owner.webView.setVisibility(View.VISIBLE);
            owner.webView.setOneTimeListener(owner);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (owner.progressBar != null) {
            owner.progressBar.setVisibility(View.VISIBLE);
        }
        if (owner.webView != null) {
            owner.webView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewFragment.openUrl(owner, view, url);
        // Returning true tells the WebView the navigation is handled here, so it does not load the
        // URL itself.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Uri.parse(failingUrl);
        WebViewFragment.showOfflinePage(owner);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        WebViewFragment.openUrl(owner, view, url);
        return true;
    }

    @Override
    public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request,
                                @NonNull WebResourceError rerror) {
        rerror.getErrorCode();
        rerror.getDescription();
        request.getUrl();
        // The error details are read but not used; a main-frame error ends on the offline page.
        if (request.isForMainFrame()) {
            WebViewFragment.showOfflinePage(owner);
        }
    }

}
