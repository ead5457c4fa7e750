/*
 * Shows the site's home page in one WebView under a toolbar for home, back, forward, refresh,
 * share and settings. An anonymous CustomWebViewClient subclass keeps the progress bar, error
 * message and arrow states in step with page loads, and records a failed main-frame URL for
 * refresh. Back walks WebView history before handing off to BackPressCloseHandler, and a RESULT_OK
 * return from ActivitySetting reapplies the WebView settings.
 */
package kr.co.mk.mbntv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.manager.BackPressCloseHandler;
import kr.co.mk.mbntv.manager.CustomWebChromeClient;
import kr.co.mk.mbntv.manager.CustomWebViewClient;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by a main-frame load error, then used and cleared by the refresh button.
     */
    private String failedUrl;
    private View btnPrev;
    private View btnNext;
    private View textMessage;
    private ProgressBar progress;

    private WebView mWebView;

    private BackPressCloseHandler backPressCloseHandler;
    private ActivityResultLauncher<Intent> resultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setEdgeToEdge(getWindow().getDecorView());
        setContentView(R.layout.activity_main);

        backPressCloseHandler = new BackPressCloseHandler(this);

        findViewById(R.id.btn_home).setOnClickListener(this);
        btnPrev = findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(this);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        progress = findViewById(R.id.progress);
        textMessage = findViewById(R.id.text_message);

        mWebView = findViewById(R.id.web_view);
        AppUtils.setWebViewSetting(mWebView, true, true);
        mWebView.setWebChromeClient(new CustomWebChromeClient(this, getSupportFragmentManager(), progress));

        mWebView.setWebViewClient(new CustomWebViewClient(this, this, mWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new load shows progress and hides any earlier error message; each override
                // updates views before calling super.
                progress.setVisibility(View.VISIBLE);
                if (textMessage.getVisibility() == View.VISIBLE) {
                    textMessage.setVisibility(View.INVISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);

                // Selected means the direction is unavailable: a page with no back history gets
                // btnPrev selected.
                btnPrev.setSelected(!view.canGoBack());
                btnNext.setSelected(!view.canGoForward());

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the message and set failedUrl; failed subresources
                // leave the page as it is.
                if (request.isForMainFrame()) {
                    failedUrl = request.getUrl().toString();
                    textMessage.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }
        });

        // Registers the back callback and the settings launcher; registerForActivityResult must
        // run before the activity starts, which onCreate satisfies.
        initModules();
        goHome();

        // WebView remote debugging is turned on only for builds flagged debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void initModules() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed();
            }
        });

        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // The one-argument overload reapplies settings only on RESULT_OK; other results
                // leave the WebView untouched.
                AppUtils.setWebViewSetting(mWebView);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mWebView.onResume();

        // If the WebView has no current URL on resume, the activity closes instead of showing an
        // empty page.
        if (mWebView.getUrl() == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after destroy so the destroyed WebView is not reused.
        mWebView.clearHistory();
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void backPressed() {
        // Back first steps through WebView history; only at its start does BackPressCloseHandler
        // decide whether to close.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (backPressCloseHandler == null) {
                finish();
            } else {
                backPressCloseHandler.onBackPressed();
            }
        }
    }

    private void goHome() {
        // Both arrows are marked unavailable until the home page's onPageFinished recomputes them.
        mWebView.clearHistory();
        btnPrev.setSelected(true);
        btnNext.setSelected(true);
        mWebView.loadUrl(getString(R.string.url_home));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_home) {
            goHome();
        } else if (v.getId() == R.id.btn_prev) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (v.getId() == R.id.btn_next) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (v.getId() == R.id.btn_refresh) {
            // After a load error, refresh retries the recorded URL instead of reloading the
            // current page. For example, a failed article link is requested again and failedUrl is
            // cleared; otherwise refresh shows progress and reloads.
            if (CommonUtils.checkLinkable(failedUrl)) {
                mWebView.loadUrl(failedUrl);
                failedUrl = null;
            } else {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                mWebView.reload();
            }
        } else if (v.getId() == R.id.btn_share) {
            CommonUtils.onShare(this, mWebView.getTitle(), mWebView.getUrl());
        } else if (v.getId() == R.id.btn_setting) {
            Intent intent = new Intent(this, ActivitySetting.class);
            resultLauncher.launch(intent);
        }
    }
}
