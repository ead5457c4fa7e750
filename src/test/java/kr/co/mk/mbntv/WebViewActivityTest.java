/*
 * Robolectric tests of ActivityWebView, built with a title and a URL in its extras. The screen
 * shows the title and loads the URL, steps back through web history before closing, and closes at
 * once on a URL it won't load. A swipe refresh reloads the page, but a failed page is loaded again
 * by its URL instead.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import kr.co.mk.mbntv.activity.ActivityWebView;

public class WebViewActivityTest extends AppTestBase {

    private static final String PAGE = "https://m.news.example/notice";

    private ActivityController<ActivityWebView> build(String url) {
        Intent intent = new Intent(app, ActivityWebView.class).putExtra("extra_title", "공지사항").putExtra("extra_content", url);
        return Robolectric.buildActivity(ActivityWebView.class, intent);
    }

    private ActivityWebView open(String url) {
        return build(url).setup().get();
    }

    @Test
    public void showsTheTitleAndPageAndBackWalksTheHistoryThenCloses() {
        ActivityWebView screen = open(PAGE);
        WebView web = screen.findViewById(R.id.web_view);
        assertEquals("공지사항", ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // Two history entries give the view somewhere to go back to, so the first back press keeps
        // the screen and the second closes it.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "/1");
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(PAGE, web.getUrl());
        assertFalse(screen.isFinishing());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closesAtOnceOnAUrlItCannotLoad() {
        // Android goes from a finish() in onCreate straight to onDestroy.
        assertTrue(build("javascript:alert(1)").create().get().isFinishing());
        // A missing URL ends the same way, while still in onCreate.
        assertTrue(build(null).create().get().isFinishing());
    }

    @Test
    public void swipeRefreshReloadsAndRetriesAFailedPageOnce() {
        ActivityWebView screen = open(PAGE);
        WebView web = screen.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        screen.onRefresh();
        assertEquals(1, shadowWeb.getReloadInvocations());

        MainScreenTest.failLoad(web, PAGE + "/broken", true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_message).getVisibility());
        screen.onRefresh();
        // After a failed load, the first refresh loads the failed URL again rather than calling
        // reload, so the count stays at 1; the next refresh is an ordinary reload.
        assertEquals(PAGE + "/broken", shadowWeb.getLastLoadedUrl());
        assertEquals(1, shadowWeb.getReloadInvocations());
        screen.onRefresh();
        assertEquals(2, shadowWeb.getReloadInvocations());
    }
}
