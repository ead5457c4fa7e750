/*
 * Tests ActivityMain's web screen through Robolectric's ShadowWebView: loading home, the
 * navigation bar following the history, back handling, text zoom after settings, sharing, and the
 * error message with its retry. openMain() builds a fresh main before each test and keeps its web
 * view and shadow. History is faked with pushEntryToHistory, and page events are sent straight to
 * the WebViewClient the activity installed, in the order a real WebView would send them.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import kr.co.mk.mbntv.activity.ActivityMain;
import kr.co.mk.mbntv.activity.ActivitySetting;

public class MainScreenTest extends AppTestBase {

    private ActivityMain main;
    private WebView web;
    private ShadowWebView shadowWeb;
    private String home;

    @Before
    public void openMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        web = main.findViewById(R.id.web_view);
        shadowWeb = shadowOf(web);
        // The first URL main loads, and the one the home button returns to.
        home = app.getString(R.string.url_home);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** A main-frame or sub-frame request that failed, as the WebView reports it. */
    static void failLoad(WebView web, String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other members answer fixed values no test
        // reads.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            // Fixed code and description; the activity's reaction is tested only against the
            // main-frame flag.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Calls the client directly, as the WebView would on a failed load.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
    }

    @Test
    public void homeIsLoadedAndTheBarFollowsTheHistory() {
        assertEquals(home, shadowWeb.getLastLoadedUrl());
        // Selected marks a direction that cannot be taken: with no history both are selected.
        assertTrue(main.findViewById(R.id.btn_prev).isSelected());
        assertTrue(main.findViewById(R.id.btn_next).isSelected());

        shadowWeb.pushEntryToHistory(home);
        shadowWeb.pushEntryToHistory("https://m.news.example/a");
        // The bar is rechecked on page finish; with two entries and the second showing, back
        // becomes available and forward does not.
        shadowWeb.getWebViewClient().onPageFinished(web, "https://m.news.example/a");
        assertFalse(main.findViewById(R.id.btn_prev).isSelected());
        assertTrue(main.findViewById(R.id.btn_next).isSelected());

        click(R.id.btn_prev);
        assertEquals(home, web.getUrl());
        click(R.id.btn_next);
        assertEquals("https://m.news.example/a", web.getUrl());
        click(R.id.btn_refresh);
        // Without an earlier error, refresh is a plain reload.
        assertEquals(1, shadowWeb.getReloadInvocations());
        click(R.id.btn_home);
        // Home clears the history and loads the home URL again.
        assertTrue(shadowWeb.wasClearHistoryCalled());
        assertEquals(home, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenWarnsThenCloses() {
        shadowWeb.pushEntryToHistory(home);
        shadowWeb.pushEntryToHistory("https://m.news.example/a");
        // The first back goes one page back in history instead of leaving the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(home, web.getUrl());
        assertFalse(main.isFinishing());

        main.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, one back only shows the exit toast; a second back finishes the
        // activity.
        assertEquals(app.getString(R.string.msg_exit_request), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsReturningOkReappliesTheTextZoom() {
        click(R.id.btn_setting);
        Intent intent = nextStarted();
        // The settings activity is built from the very intent main started, as the system would;
        // font size 5 then back finishes it with a result code.
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
        setting.findViewById(R.id.btn_font_size5).performClick();
        setting.findViewById(R.id.btn_back).performClick();
        assertTrue(setting.isFinishing());

        // A cancelled result leaves the zoom at 100; the settings' own result makes main apply
        // 150, the zoom of the fifth size.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(100, web.getSettings().getTextZoom());
        shadowOf(main).receiveResult(intent, shadowOf(setting).getResultCode(), null);
        assertEquals(150, web.getSettings().getTextZoom());
    }

    @Test
    public void shareHandsThePageTitleAndUrlToAChooser() {
        click(R.id.btn_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(web.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the current URL, here home because nothing else was loaded.
        assertEquals(home, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedPageShowsTheMessageAndRefreshRetriesItOnce() {
        View message = main.findViewById(R.id.text_message);
        // A failed sub-frame request, such as an image, leaves the message hidden.
        failLoad(web, "https://m.news.example/img.png", false);
        assertEquals(View.INVISIBLE, message.getVisibility());

        failLoad(web, "https://m.news.example/broken", true);
        assertEquals(View.VISIBLE, message.getVisibility());
        // After a main-frame failure, refresh loads the failed URL again instead of reloading, so
        // the reload count stays 0.
        click(R.id.btn_refresh);
        assertEquals("https://m.news.example/broken", shadowWeb.getLastLoadedUrl());
        assertEquals(0, shadowWeb.getReloadInvocations());
        // A page start hides the message and ends the retry state, so the next refresh is an
        // ordinary reload.
        shadowWeb.getWebViewClient().onPageStarted(web, "https://m.news.example/broken", null);
        assertEquals(View.INVISIBLE, message.getVisibility());

        click(R.id.btn_refresh);
        assertEquals(1, shadowWeb.getReloadInvocations());
    }
}
