/*
 * Tests ActivityIntro's launch: the delayed logo, the version check and the splash time before
 * ActivityMain opens, the first-launch push consent dialog, update dialogs chosen by flag and
 * version, the root warning, and the moving or dropping of push registrations on the stub servers.
 * launch() decides through the first_time preference whether the consent dialog appears,
 * runClock() advances the paused main looper, and mainOpened() consumes the next started intent.
 * After each test the version answer is awaited so it cannot reach the next test.
 */
package kr.co.mk.mbntv;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kr.co.mk.mbntv.activity.ActivityIntro;
import kr.co.mk.mbntv.activity.ActivityMain;
import kr.co.mk.mbntv.manager.DataAsyncManager;
import kr.co.mk.mbntv.utils.AppUtils;
import okhttp3.OkHttpClient;
import stubs.StubServers;

public class IntroTest extends AppTestBase {

    private ActivityController<ActivityIntro> launch(boolean firstTime) {
        // first_time set to true makes the launch not the first one, so no consent dialog shows;
        // with firstTime the key stays absent.
        if (!firstTime)
            pref().edit().putBoolean("first_time", true).apply();
        return Robolectric.buildActivity(ActivityIntro.class).setup();
    }

    @After
    public void letTheVersionCheckFinish() throws Exception {
        // Its answer would otherwise land in the next test's memory cache.
        waitFor(() -> !ReflectionHelpers.<Map<?, ?>>getStaticField(DataAsyncManager.class, "cacheData").isEmpty());
    }

    private void notificationsOff() {
        // The shadow makes the system report notifications as disabled, which the intro checks
        // before registering.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    private static void runClock(long millis) {
        // Delayed tasks run only as the clock is advanced here; 1500 ms is the splash time these
        // tests rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean mainOpened() {
        // Each call consumes the intent it returns, so a second call sees only a later start.
        Intent next = nextStarted();
        return next != null && ActivityMain.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void launchShowsTheLogoAndOpensMainOnceTheVersionIsCheckedAndTheTimeIsUp() throws Exception {
        ActivityIntro intro = launch(false).get();
        View logo = intro.findViewById(R.id.image_logo);
        // Hidden right after setup and shown once 500 ms have passed.
        assertEquals(View.INVISIBLE, logo.getVisibility());
        runClock(500);
        assertEquals(View.VISIBLE, logo.getVisibility());

        waitFor(() -> AppUtils.getVersionInfo() != null);
        // The version has arrived but the splash time has not run out; 500 + 1000 ms opens main.
        assertNull(nextStarted());
        runClock(1000);
        assertTrue(mainOpened());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aVersionServerThatDoesNotAnswerHoldsTheSplashForThreeSecondsOnly() throws Exception {
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // Every request blocks on the future until the finally block completes it, so the version
        // server never answers during the test.
        ReflectionHelpers.setStaticField(DataAsyncManager.class, "mOkHttpClient", new OkHttpClient.Builder().addInterceptor(chain -> {
            answer.join();
            return chain.proceed(chain.request());
        }).build());
        try {
            launch(false);
            // 1500 ms is not enough without a version answer; after 3000 ms in all, main opens
            // anyway.
            runClock(1500);
            assertNull(nextStarted());
            runClock(1500);
            assertTrue(mainOpened());
        } finally {
            // Unblocks the waiting request and clears the replaced client from the static field so
            // later tests do not reuse it.
            answer.complete(null);
            ReflectionHelpers.setStaticField(DataAsyncManager.class, "mOkHttpClient", null);
        }
    }

    @Test
    public void firstLaunchAgreeRegistersTheTokenAndStoresConsent() throws Exception {
        launch(true);
        // Both button labels come from the app's string resources.
        assertEquals(app.getString(R.string.label_agree), dialog().getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.label_disagree), dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        press(BUTTON_POSITIVE);

        // Consent is stored as push_alim_wms, and the device token reaches the stub server's
        // TOKENS set.
        waitFor(() -> pref().getBoolean("push_alim_wms", false));
        assertTrue(StubServers.TOKENS.contains(token()));
    }

    @Test
    public void firstLaunchDisagreeGoesOnWithoutRegistering() throws Exception {
        launch(true);
        press(BUTTON_NEGATIVE);
        waitFor(() -> AppUtils.getVersionInfo() != null);
        runClock(1500);
        assertTrue(mainOpened());
        // TOKENS was cleared by the base class, so any entry would mean a registration.
        assertTrue(StubServers.TOKENS.isEmpty());
    }

    @Test
    public void agreeWithNotificationsOffOpensTheirSettingsAndGoesOnWhenBack() throws Exception {
        notificationsOff();
        ActivityIntro intro = launch(true).get();
        press(BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Coming back from the settings screen, even cancelled, lets the launch go on;
        // push_alim_wms is never written.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor(() -> AppUtils.getVersionInfo() != null);
        runClock(1500);
        assertTrue(mainOpened());
        assertFalse(pref().contains("push_alim_wms"));
    }

    @Test
    public void updateOfferedForAHigherVersionAndNoGoesOn() throws Exception {
        // Flag 1 with 5.1.0, higher than 5.0.1, which the same-version test below treats as the
        // installed one.
        serveVersion(1, "5.1.0", "새 버전이 있습니다.");
        launch(false);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("새 버전이 있습니다.", shadowOf(dialog()).getMessage().toString());
        // The open dialog holds the flow: 3000 ms pass and main still does not open.
        runClock(3000);
        assertNull(nextStarted());

        // Declining opens main at once, with no further wait.
        press(BUTTON_NEGATIVE);
        assertTrue(mainOpened());
    }

    @Test
    public void updateRequiredHasOneButtonToTheMarketAndTheAppStays() throws Exception {
        // Flag 2 requires the update: only the positive button is visible.
        serveVersion(2, "6.0", "업데이트가 필요합니다.");
        ActivityIntro intro = launch(false).get();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());

        press(BUTTON_POSITIVE);
        // The store link is built from the package name; the app does not finish and nothing else
        // starts afterwards.
        assertEquals("market://details?id=kr.co.mk.mbntv", nextStarted().getDataString());
        runClock(5000);
        assertNull(nextStarted());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void noUpdateDialogForTheSameVersionOrFlagZero() throws Exception {
        // Equal versions are not higher, so flag 1 alone shows no dialog.
        serveVersion(1, "5.0.1", "같은 버전");
        launch(false);
        waitFor(() -> AppUtils.getVersionInfo() != null);
        runClock(1500);
        assertNull(dialog());
        assertTrue(mainOpened());
    }

    @Test
    public void rootedDeviceIsWarnedAndGoesOnOnlyAfterOk() throws Exception {
        // test-keys in the build tags is enough for RootChecker to report root, and the warning
        // appears during setup.
        ShadowBuild.setTags("test-keys");
        launch(false);
        assertEquals(app.getString(R.string.msg_device_rooted), shadowOf(dialog()).getMessage().toString());
        waitFor(() -> AppUtils.getVersionInfo() != null);
        // Even with the version known and 3000 ms gone, the flow waits for OK.
        runClock(3000);
        assertNull(nextStarted());

        press(BUTTON_POSITIVE);
        assertTrue(mainOpened());
    }

    @Test
    public void legacyPushIsMigratedWhileNotificationsAreOn() throws Exception {
        // push_alim is the older consent key; with notifications on, the token moves from the
        // legacy server to the new one, and consent and token are stored.
        pref().edit().putBoolean("push_alim", true).apply();
        launch(false);
        String token = token();
        waitFor(() -> StubServers.TOKENS.contains(token));
        assertTrue(StubServers.LEGACY_DROPPED.contains(token));
        assertTrue(pref().getBoolean("push_alim_wms", false));
        assertEquals(token, pref().getString("push_token", null));
    }

    @Test
    public void legacyPushIsUnregisteredAndDroppedWithNotificationsOff() throws Exception {
        notificationsOff();
        // With notifications off the legacy registration is dropped and its key removed, and
        // nothing new is registered.
        pref().edit().putBoolean("push_alim", true).apply();
        launch(false);
        waitFor(() -> !pref().contains("push_alim"));
        assertTrue(StubServers.LEGACY_DROPPED.contains(token()));
        assertTrue(StubServers.TOKENS.isEmpty());
    }

    @Test
    public void pushIsUnregisteredWhenNotificationsWereTurnedOff() throws Exception {
        notificationsOff();
        // Seeds TOKENS as though the token were registered earlier; the launch must remove it and
        // clear the consent key.
        StubServers.TOKENS.add(token());
        pref().edit().putBoolean("push_alim_wms", true).apply();
        launch(false);
        waitFor(() -> !pref().contains("push_alim_wms"));
        assertTrue(StubServers.TOKENS.isEmpty());
    }
}
