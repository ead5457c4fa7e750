package kr.co.mk.mbntv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import kr.co.mk.mbntv.manager.DataAsyncManager;
import kr.co.mk.mbntv.utils.AppUtils;
import stubs.AppHost;
import stubs.StubServers;

/**
 * Starts the stub servers and, as the host does, the app's content providers; serves a version
 * document of each test's choosing and clears what the app keeps in static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;

    @Before
    public void startServers() throws Exception {
        StubServers.start();
        StubServers.TOKENS.clear();
        StubServers.LEGACY_DROPPED.clear();
        serveVersion(0, "5.0.1", "");
        ReflectionHelpers.setStaticField(DataAsyncManager.class, "cacheData", null);
        AppUtils.setVersionInfo(null);
        // FileProvider keeps the folders of the first test's app in a static cache.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        app = RuntimeEnvironment.getApplication();
        AppHost.installProviders(app);
    }

    protected void serveVersion(int flag, String version, String message) throws Exception {
        Path file = folder.newFile().toPath();
        Files.writeString(file, "<config><review><udpate_flag_android>" + flag + "</udpate_flag_android><udpate_version_android>"
                + version + "</udpate_version_android><udpate_msg_android>" + message + "</udpate_msg_android></review></config>");
        StubServers.versionFile = file;
    }

    /** Runs the main thread, with the clock standing still, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected SharedPreferences pref() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    protected String token() {
        FirebaseApp.initializeApp(app);
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Presses a button of the latest dialog; its listener runs from the main thread's queue. */
    protected static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
