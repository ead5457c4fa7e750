/*
 * Robolectric tests of the settings screen, each opening a fresh ActivitySetting and checking what
 * its views show and what it stores. The push toggle tests expect the toggle and the
 * "push_alim_wms" preference to change only once the stub push server has answered. The rest cover
 * the system notification switch, the five font sizes, the version label and the browser links.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import kr.co.mk.mbntv.activity.ActivitySetting;
import kr.co.mk.mbntv.activity.ActivityWebView;
import kr.co.mk.mbntv.data.VersionInfo;
import kr.co.mk.mbntv.utils.AppUtils;
import stubs.StubServers;

public class SettingTest extends AppTestBase {

    /**
     * Runs create, start and resume on a new instance, so each call gives a separate screen that
     * reads preferences and version info anew; the font and version tests depend on that.
     */
    private ActivitySetting open() {
        return Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    @Test
    public void pushToggleChangesOnlyAfterTheServerDidIt() throws Exception {
        ActivitySetting setting = open();
        View toggle = setting.findViewById(R.id.btn_alim);
        View progress = setting.findViewById(R.id.progress_alim);
        assertFalse(toggle.isSelected());

        toggle.performClick();
        // One main-thread task is enough for the click to show the spinner but not for the
        // server's answer, so the toggle must still be off here.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(toggle.isSelected());
        waitFor(toggle::isSelected);
        // By the time the toggle turns on, the device token is registered with the stub server and
        // the choice is stored.
        assertTrue(StubServers.TOKENS.contains(token()));
        assertTrue(pref().getBoolean("push_alim_wms", false));
        assertEquals(View.GONE, progress.getVisibility());

        toggle.performClick();
        waitFor(() -> !toggle.isSelected());
        // Turning push off removes the token again, which leaves the server's list empty.
        assertTrue(StubServers.TOKENS.isEmpty());
        assertFalse(pref().getBoolean("push_alim_wms", true));
    }

    @Test
    public void pushToggleStaysWhenTheServerRefuses() throws Exception {
        // Push starts as on in the preferences only, and open() shows it so; once the spinner
        // hides, the request has ended, and the toggle and preference must both still read on.
        pref().edit().putBoolean("push_alim_wms", true).apply();
        ActivitySetting setting = open();
        View toggle = setting.findViewById(R.id.btn_alim);
        View progress = setting.findViewById(R.id.progress_alim);
        assertTrue(toggle.isSelected());

        toggle.performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(toggle.isSelected());
        assertTrue(pref().getBoolean("push_alim_wms", false));
    }

    @Test
    public void notificationsOffShowTheOffAreaWithItsLinkToSystemSettings() {
        // With notifications blocked for the app at system level, the toggle area is hidden, and
        // the off area's button opens the system notification page for this package.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivitySetting setting = open();
        assertEquals(View.GONE, setting.findViewById(R.id.area_alim_btn).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.area_alim_state_off).getVisibility());

        setting.findViewById(R.id.btn_alim_state_setting).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void fiveFontSizesAreStoredAndSelected() {
        ActivitySetting setting = open();
        int[] buttons = { R.id.btn_font_size1, R.id.btn_font_size2, R.id.btn_font_size3, R.id.btn_font_size4, R.id.btn_font_size5 };
        // Button n stores levels[n-1] percent: the fourth button, for example, stores 125 and
        // leaves only itself selected. Button 2 (100) is selected by default.
        int[] levels = { 80, 100, 115, 125, 150 };
        assertTrue(setting.findViewById(R.id.btn_font_size2).isSelected());
        for (int i = 0; i < buttons.length; i++) {
            setting.findViewById(buttons[i]).performClick();
            assertEquals(levels[i], pref().getInt("level_web_font", 0));
            for (int button : buttons)
                assertEquals(button == buttons[i], setting.findViewById(button).isSelected());
        }
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        // A new screen reads 150 back and selects button 5.
        assertTrue(open().findViewById(R.id.btn_font_size5).isSelected());
    }

    @Test
    public void versionIsMarkedLatestOnlyWhenItEqualsTheServers() {
        assertEquals("v5.0.1", ((TextView) open().findViewById(R.id.text_version)).getText().toString());

        VersionInfo info = new VersionInfo();
        info.setUpdateVersion("5.0.1");
        // AppUtils holds this info statically, so the next open() sees it and, because the
        // versions are equal, appends the latest-version mark.
        AppUtils.setVersionInfo(info);
        assertEquals("v5.0.1(최신버전)", ((TextView) open().findViewById(R.id.text_version)).getText().toString());
    }

    @Test
    public void linksOpenTheInAppBrowserAndBackCloses() {
        ActivitySetting setting = open();
        int[] buttons = { R.id.btn_my_vod, R.id.btn_contract, R.id.btn_notice };
        int[] urls = { R.string.url_my_vod, R.string.url_contract, R.string.url_notice };
        for (int i = 0; i < buttons.length; i++) {
            setting.findViewById(buttons[i]).performClick();
            Intent web = nextStarted();
            assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
            // Each link hands its URL string resource to ActivityWebView in the "extra_content"
            // extra.
            assertEquals(app.getString(urls[i]), web.getStringExtra("extra_content"));
        }

        setting.findViewById(R.id.btn_back).performClick();
        assertTrue(setting.isFinishing());
    }
}
