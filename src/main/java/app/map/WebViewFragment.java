/*
 * Shows a web page for a parent AccountFragment, configured by arguments for the URL, opening
 * links externally and enabling JavaScript. onCreate reads the arguments, onCreateView builds a
 * RelativeLayout with the web view hidden behind a centered spinner, and onViewCreated attaches an
 * OfflineWebViewClient and posts a delayed action. The client calls openUrl for navigations and
 * showOfflinePage on errors. onDestroyView destroys and clears the web view, so every user
 * null-checks it.
 */
package app.map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui2.AccountFragment;
import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import tasks.DelayedAction;

public class WebViewFragment
        extends Fragment
        implements OneTimeListener {

    /**
     * Argument keys read in onCreate; a missing boolean key defaults to false.
     */
    public static final String PARAMS_URL = "PARAMS_URL";
    public static final String PARAMS_OPEN_LINK_IN_NEW_WINDOW = "PARAMS_OPEN_LINK_IN_NEW_WINDOW";
    public static final String PARAMS_ENABLE_JAVASCRIPT = "PARAMS_ENABLE_JAVASCRIPT";

    /**
     * A URL ending in .pdf, or any URL when openInNewWindow is set, goes to an ACTION_VIEW intent.
     * For example, 'a/doc.pdf' launches another app, while 'a/page.html' loads in this view. The
     * check is case-sensitive, so '.PDF' stays in the view.
     */
    public static void openUrl(@NonNull WebViewFragment owner, @NonNull WebView view, @NonNull String url) {
        // PDFs and links meant for a new window open in another app
        if (url.endsWith(".pdf") || owner.openInNewWindow) {
            try {
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
                // No installed app can view this link; nothing is opened
            }
        } else {
            view.loadUrl(url);
        }
    }

    /**
     * Stops the spinner and shows the current view. Then, if the parent's activity is still alive,
     * it hides the parent's subscribe and restore buttons and puts a fresh WebViewFragment for the
     * bundled offline asset into the subscribe_fragment container.
     */
    public static void showOfflinePage(@NonNull WebViewFragment owner) {
        if (owner.webView != null) {
            owner.webView.setVisibility(View.VISIBLE);
        }
        if (owner.progressBar != null) {
            owner.progressBar.setVisibility(View.GONE);
        }
        final AccountFragment parent = owner.parentFragment;
        if (parent != null && !GpsUtils.isActivityGone(parent.getActivity())) {
            if (parent.subscribeButton != null) {
                parent.subscribeButton.setVisibility(View.GONE);
            }
            if (parent.restoreButton != null) {
                parent.restoreButton.setVisibility(View.GONE);
            }
            final FragmentManager manager = parent.getChildFragmentManager();
            Fragment oldFragment = manager.findFragmentById(R.id.subscribe_fragment);
            // The old fragment is removed in its own transaction before the replace.
            // commitAllowingStateLoss lets both commits run even after the activity's state was
            // saved, at the cost of their being lost on restore.
            if (oldFragment != null) {
                androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(oldFragment);
                transaction.commitAllowingStateLoss();
            }
            final Bundle arguments = new Bundle();
            arguments.putString(PARAMS_URL, "file:///android_asset/www/strmanage_offline.html");
            final WebViewFragment newFragment = new WebViewFragment();
            newFragment.setArguments(arguments);
            // The parent link is set directly, not through arguments, so it is not restored if the
            // system recreates the fragment. Without it, a later error on this page would not swap
            // fragments.
            newFragment.parentFragment = parent;
            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.subscribe_fragment, newFragment, null);
            transaction.commitAllowingStateLoss();
        }
    }

    public String url;
    public boolean openInNewWindow = false;
    public boolean enableJavaScript = false;
    public OneTimeWebView webView;
    public AccountFragment parentFragment;
    public ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            url = args.getString(PARAMS_URL);
            openInNewWindow = args.getBoolean(PARAMS_OPEN_LINK_IN_NEW_WINDOW, false);
            enableJavaScript = args.getBoolean(PARAMS_ENABLE_JAVASCRIPT, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        try {
            // Creating a WebView can fail. A resource lookup failure retries with the application
            // context, while an AndroidRuntimeException leaves webView null, which makes this
            // finish the host activity below.
            this.webView = new OneTimeWebView(context);
        } catch (Resources.NotFoundException ignored) {
            // Fall back to the application context
            this.webView = new OneTimeWebView(Application.instance.getApplicationContext());
        } catch (AndroidRuntimeException ignored) {
            this.webView = null;
        }
        if (this.webView != null) {
            this.webView.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        final var progressParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);

        final var mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (this.webView != null) {
            mainLayout.addView(this.webView);
        }
        mainLayout.addView(progressBar);
        // The spinner shows and the web view hides until OfflineWebViewClient.onPageFinished
        // reverses them.
        progressBar.setVisibility(View.VISIBLE);
        if (this.webView != null) {
            this.webView.setVisibility(View.GONE);
        }
        if (this.webView == null) {
            final Activity activity = getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                activity.finish();
            }
        }
        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // destroy releases the view's resources; nulling the field lets the client callbacks
            // and showOfflinePage skip it.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        setUpWebView();
    }

    private void setUpWebView() {
        if (webView != null) {
            // JavaScript stays off unless the argument enabled it.
            if (this.enableJavaScript) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
            webView.setWebViewClient(new OfflineWebViewClient(this));
            // The delayed action is posted only for a non-empty URL, 500 ms later on the main
            // thread; with no URL the spinner stays visible.
            if (!TextUtils.isEmpty(url)) {
                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new DelayedAction(this, 12), 500L);
            }
        }
    }

}
