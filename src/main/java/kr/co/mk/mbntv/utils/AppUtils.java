/*
 * Static helpers shared by the app's screens. They apply system-bar padding to edge-to-edge
 * layouts, keep the last VersionInfo in a static field, and open ActivityWebView with a URL. They
 * also compare dotted version strings, splitting each into ints with getIntVersion before
 * comparing part by part. The last helper configures a WebView's settings, user agent, text size
 * and cookies.
 */
package kr.co.mk.mbntv.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kr.co.mk.mbntv.activity.ActivityWebView;
import kr.co.mk.mbntv.data.VersionInfo;

public class AppUtils {


    // 엣지투엣지가 적용된 화면에 System 영역 패딩 적용
    public static void setEdgeToEdge(View view) {

        // Top and bottom get the system bar insets while left and right are forced to 0. Returning
        // CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(0, systemBarsInsets.top, 0, systemBarsInsets.bottom);

            return WindowInsetsCompat.CONSUMED;
        });

    }


    /**
     * Lives only in this static field, so it is null until setVersionInfo is called and is gone
     * once the process ends.
     */
    private static VersionInfo versionInfo;

    public static void setVersionInfo(VersionInfo info) {
        versionInfo = info;
    }

    public static VersionInfo getVersionInfo() {
        return versionInfo;
    }


    /**
     * Passes no title and no post data, so extra_title is null and extra_postdata is not added.
     */
    public static void startWebViewActivity(Activity activity, String url) {
        startWebViewActivity(activity, null, url, null);
    }

    public static void startWebViewActivity(Activity activity, String title, String url, String postData) {

        // Nothing is started when CommonUtils.checkLinkable rejects the url.
        if (!CommonUtils.checkLinkable(url))
            return;

        // The URL travels as extra_content and the title as extra_title. extra_postdata is present
        // only for non-null post data.
        Intent intent = new Intent(activity, ActivityWebView.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_content", url);
        if (postData != null)
            intent.putExtra("extra_postdata", postData);

        activity.startActivity(intent);
    }


    /**
     * True only when baseVersion is strictly higher, comparing dot-separated numbers left to
     * right. "2.1.0" vs "2.0.9" gives true at the second part, and equal versions give false. A
     * shorter compareVersion that is a prefix counts as lower: "1.2.0" vs "1.2" gives true, but
     * "1.2" vs "1.2.0" gives false. A null version, or one with a part that is not a number,
     * gives false.
     */
    public static boolean checkVersionHigher(String baseVersion, String compareVersion) {

        int[] currentVersion = getIntVersion(baseVersion);
        int[] updateVersion = getIntVersion(compareVersion);

        if (currentVersion == null || updateVersion == null)
            return false;

        for (int i = 0; i < currentVersion.length; i++) {
            if (updateVersion.length <= i)
                return true;

            if (currentVersion[i] > updateVersion[i])
                return true;

            if (currentVersion[i] < updateVersion[i])
                return false;
        }

        return false;
    }

    /**
     * Splits on dots and parses each part, e.g. "3.10.2" becomes {3, 10, 2}. A part that is not a
     * number gives null.
     */
    private static int[] getIntVersion(String version) {

        if (version == null)
            return null;

        // split drops trailing empty parts, so "1.2." gives {1, 2}. For "" or "1..2" an empty part
        // remains, fails to parse and makes the result null.
        String[] splitVersion = version.split("\\.");
        int[] intVersion = null;

        try {
            intVersion = new int[splitVersion.length];

            for (int i = 0; i < splitVersion.length; i++) {
                intVersion[i] = Integer.parseInt(splitVersion[i]);
            }
        } catch (Exception e) {
            CommonUtils.debug(e);
            intVersion = null;
        }

        return intVersion;
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void setWebViewSetting(WebView webView) {
        // Default setup, with multiple windows on and zoom off.
        setWebViewSetting(webView, true, false);
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void setWebViewSetting(WebView webView, boolean supportMultipleWindows, boolean supportZoom) {

        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
        // instead of blocking all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        webView.getSettings().setSupportMultipleWindows(supportMultipleWindows);

        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        if (supportZoom) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.getSettings().setNeedInitialFocus(false);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Both calls need API 26. Because the second argument is true, the bound renderer priority
        // is waived while the WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(true);
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        // DOM 스토리지 허용
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Appends markers to the default user agent so served pages can tell they are running
        // inside this app.
        String agent = webView.getSettings().getUserAgentString() + ";mbnapp;MBN_ANDROID";
        webView.getSettings().setUserAgentString(agent);

        SharedPreferences prefs = webView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Text zoom is a percentage. Without a saved level_web_font in the "pref" file it stays at
        // 100.
        webView.getSettings().setTextZoom(prefs.getInt("level_web_font", 100));


        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this runs for each WebView configured
        // here. flush writes the cookie store to persistent storage.
        cookies.setAcceptThirdPartyCookies(webView, true);

        cookies.flush();
    }

}
