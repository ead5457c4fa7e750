/*
 * Keeps one deque of activity controllers, top first, as the whole back stack. Here a finishing
 * screen passes its result only when it was on top, and only to the screen right below it; on
 * Android the result goes to whichever activity asked for it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Stand-in for the device and its launcher: the app's host here is Robolectric. It starts the stub
 * servers, launches the app's launcher activity as the launcher would, runs the clock and the main
 * thread, opens each activity of the app that the app starts, hands results back, and prints what
 * each screen shows. Type a dialog button's text or a view id to press it, "back" for the back
 * key; end of input stops it. Started by stubs/start.sh; the tests share installProviders.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** An activity the host opened, top first, and whether it was started for a result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final boolean forResult;

        Screen(ActivityController<? extends Activity> controller, boolean forResult) {
            this.controller = controller;
            this.forResult = forResult;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private String lastScreen = "";
    private Dialog lastDialog;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        installProviders(app);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (!stack.isEmpty()) {
            settle();
            if (stack.isEmpty())
                break;
            System.out.print("> ");
            String line = in.readLine();
            if (line == null)
                break;
            press(line.trim());
        }
        System.out.println("[app closed]");
    }

    /** Creates the content providers that the manifest declares, as Android does when the app starts. */
    public static void installProviders(Context app) throws Exception {
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    /** Runs the clock and the main thread until nothing on screen changes for two seconds. */
    private void settle() throws InterruptedException {
        // Each pass sleeps 20 ms but advances the main looper's clock by 50 ms, so app time runs
        // ahead of wall time.
        for (int quiet = 0; quiet < 40 && !stack.isEmpty(); quiet++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (followActivities() || show())
                quiet = 0;
        }
    }

    /** Opens what the app started and closes what it finished; true when either happened. */
    private boolean followActivities() {
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity top = stack.peek().controller.get();
            ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
            boolean forResult = request != null && request.requestCode >= 0;
            changed = true;
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())) {
                open(started, forResult);
            } else {
                // Unlike on a device, activities of other apps are never shown here: they are only
                // printed, and one started for a result is answered at once with RESULT_CANCELED.
                System.out.println("[opens outside the app] " + started);
                if (forResult)
                    shadowOf(top).receiveResult(started, Activity.RESULT_CANCELED, null);
            }
        }
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing())
                continue;
            boolean top = screen == stack.peek();
            stack.remove(screen);
            (top ? screen.controller.pause().stop() : screen.controller).destroy();
            System.out.println("[closed] " + activity.getLocalClassName());
            if (top && !stack.isEmpty()) {
                Activity below = stack.peek().controller.get();
                if (screen.forResult)
                    shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                stack.peek().controller.restart().resume();
            }
            lastScreen = "";
            changed = true;
        }
        return changed;
    }

    private void open(Intent intent, boolean forResult) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty())
                stack.peek().controller.pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // Android goes from a finish() in onCreate straight to onDestroy.
            if (!controller.get().isFinishing())
                controller.start().postCreate(null).resume().visible();
            stack.push(new Screen(controller, forResult));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen and a newly shown dialog; true when either changed. */
    private boolean show() {
        boolean changed = false;
        Activity top = stack.peek().controller.get();
        String screen = "== " + top.getLocalClassName() + " ==" + describe(top.getWindow().getDecorView());
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
            changed = true;
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            lastDialog = dialog;
            changed = true;
            if (dialog instanceof AlertDialog) {
                System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("  " + shadowOf((AlertDialog) dialog).getMessage());
                for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0)
                        System.out.println("  [" + button.getText() + "]");
                }
            } else {
                System.out.println("[dialog]" + describe(dialog.getWindow().getDecorView()));
            }
        }
        return changed;
    }

    private String describe(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof WebView)
            return "\n  " + id + ": " + shadowOf((WebView) view).getLastLoadedUrl();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            return "\n  " + (id.isEmpty() ? "" : "[" + id + (view.isSelected() ? ", selected" : "") + "] ") + ((TextView) view).getText();
        if (view instanceof ImageView && !id.isEmpty())
            return "\n  [" + id + "] image";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private void press(String what) {
        Activity top = stack.peek().controller.get();
        // Only the positive and negative buttons can be printed or pressed here; a neutral button,
        // which AlertDialog also offers, is out of reach.
        if (lastDialog instanceof AlertDialog && lastDialog.isShowing()) {
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
                Button button = ((AlertDialog) lastDialog).getButton(which);
                if (button != null && button.getText().toString().equals(what)) {
                    button.performClick();
                    return;
                }
            }
        }
        // "back" goes straight to the activity's back dispatcher, so unlike the back key on
        // Android it does not cancel a showing cancelable dialog first.
        if (what.equals("back")) {
            ((ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
        View view = id == 0 ? null : top.findViewById(id);
        if (view != null)
            view.performClick();
        else
            System.out.println("[nothing to press: " + what + "]");
    }
}
