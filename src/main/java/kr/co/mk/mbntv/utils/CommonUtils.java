package kr.co.mk.mbntv.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spanned;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.util.UUID;

import kr.co.mk.mbntv.BuildConfig;

public class CommonUtils {

    private static final String TAG = "CommonUtils";

    public static void debug(String msg) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, msg);
    }

    public static void debug(String format, Object... args) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, String.format(format, args));
    }

    public static void debug(Throwable e) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, String.valueOf(e), e);
    }

    /**
     * The installed version name, or null when the package manager cannot tell it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            debug(e);
        }
        return null;
    }

    // http, https 링크만 웹뷰에서 열 수 있음
    public static boolean checkLinkable(String url) {
        return !checkNull(url) && url.matches("(?i)^https?://\\S+$");
    }

    public static boolean checkNull(String text) {
        return text == null || text.isEmpty();
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static void onShare(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    // 이 앱의 마켓 페이지로 이동. 앱은 그대로 남는다.
    public static void moveMarket(Context context) {
        moveMarket((Activity) context, context.getPackageName(), false);
    }

    /**
     * Opens the store page of packageName, and closes the activity afterwards when isFinish is set.
     */
    public static void moveMarket(Activity activity, String packageName, boolean isFinish) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }

        if (isFinish)
            activity.finish();
    }

    /**
     * One id per installation, kept in its own file so that "pref" stays empty until the
     * first-launch check has read it.
     */
    public static synchronized String getDevicesUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
