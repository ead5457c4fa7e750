/*
 * Shows a web page with a title, launched with the "extra_title" and "extra_content" string
 * extras, and finishes at once if the URL fails CommonUtils.checkLinkable. An anonymous subclass
 * of CustomWebViewClient toggles the progress bar and error message and records in failedUrl any
 * main-frame URL that failed to load. Pull-to-refresh then retries that URL or reloads the current
 * page. Back walks the WebView history first and finishes only when none is left, while the
 * lifecycle methods forward pause and resume to the WebView and destroy it on exit.
 */
package kr.co.mk.mbntv.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.manager.CustomWebChromeClient;
import kr.co.mk.mbntv.manager.CustomWebViewClient;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;

public class ActivityWebView extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private WebView mWebView;
    /**
     * Set only by main-frame load errors and cleared after onRefresh retries it once.
     */
    private String failedUrl;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progress;
    private View textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-To-Edge 적용
        AppUtils.setEdgeToEdge(getWindow().getDecorView());
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String title = null;
        String url = null;

        if (intent != null) {
            title = intent.getStringExtra("extra_title");
            url = intent.getStringExtra("extra_content");
        }

        // Finishing here leaves mWebView unassigned, which is why onPause and onDestroy check it
        // for null.
        if (!CommonUtils.checkLinkable(url)) {
            finish();
            return;
        }

        // Enabled from the start, so the system back gesture always goes through backPressed
        // instead of closing the activity directly.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        progress = findViewById(R.id.progress);
        textMessage = findViewById(R.id.text_message);

        mWebView = findViewById(R.id.web_view);
        AppUtils.setWebViewSetting(mWebView, true, true);

        mWebView.setWebChromeClient(new CustomWebChromeClient(this, getSupportFragmentManager(), progress));
        mWebView.setWebViewClient(new CustomWebViewClient(this, this, mWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                // A new load hides any error message left from an earlier failure.
                if (textMessage.getVisibility() == View.VISIBLE)
                    textMessage.setVisibility(View.INVISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images are ignored, so only a failed page load
                // shows the message and can be retried.
                if (request.isForMainFrame()) {
                    failedUrl = request.getUrl().toString();
                    textMessage.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(this);

        if (CommonUtils.checkNull(title))
            ((TextView)findViewById(R.id.text_title)).setText(null);
        else
            ((TextView)findViewById(R.id.text_title)).setText(title);

        mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // If the WebView has no current URL by resume time, the screen has nothing to show and
        // closes.
        if (mWebView.getUrl() == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null)
            mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // History is cleared before destroy, and the field is nulled so the null checks
            // elsewhere skip the destroyed view.
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the separate progress bar shows loading instead.
        swipeRefreshLayout.setRefreshing(false);
        // A recorded failure is retried by loading that exact URL, then cleared so the next
        // refresh falls back to reload.
        if (CommonUtils.checkLinkable(failedUrl)) {
            mWebView.loadUrl(failedUrl);
            failedUrl = null;
        } else {
            if (progress != null)
                progress.setVisibility(View.VISIBLE);
            mWebView.reload();
        }
    }

    // 백버튼간 웹 페이지 히스토리가 있으면 백
    private void backPressed() {
        // Goes back one page while the WebView has history; on the first page, back closes the
        // activity.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_back) {
            finish();
        }
    }
}
