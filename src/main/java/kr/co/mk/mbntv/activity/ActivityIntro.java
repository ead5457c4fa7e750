/*
 * Runs the splash screen: on first launch it asks for push consent, then matches push registration
 * to the system notification setting, checks for root and a server version, and opens
 * ActivityMain. onCreate goes either to processFirstTime or to nextProcess, and the consent dialog
 * also ends in nextProcess, which starts pushProcess, checkVersion and a 1.5 s timer. Separate
 * callbacks set isDelayed, isVersionCheck and isAlertRooting and then call goMain, so whichever
 * finishes last opens the main screen.
 */
package kr.co.mk.mbntv.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import kr.co.mk.mbntv.Properties;
import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.data.VersionInfo;
import kr.co.mk.mbntv.fcm.FCMUtilities;
import kr.co.mk.mbntv.manager.DataAsyncManager;
import kr.co.mk.mbntv.manager.ThreadTask;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;
import kr.co.mk.mbntv.utils.DialogUtils;
import kr.co.mk.mbntv.utils.RootChecker;

public class ActivityIntro extends AppCompatActivity {

    private Handler mHandler;

    private SharedPreferences pref;

    /**
     * isDelayed, isVersionCheck and isAlertRooting are the gates goMain requires; isGetVersion
     * only tells the 3 s timeout that a version response has already arrived.
     */
    private boolean isDelayed;
    private boolean isVersionCheck;
    private boolean isGetVersion;
    private boolean isAlertRooting;

    /**
     * Only the 1.5 s timer checks this, so a destroyed splash never sets isDelayed.
     */
    private boolean isDestroyed;

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. It handles the return from the notification settings screen, registers push only
     * if notifications are now on, and continues with nextProcess either way.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        CommonUtils.debug("########## onActivityResult :: " + result.toString());
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            registPush();
        }
        nextProcess();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        FirebaseApp.initializeApp(this);

        mHandler = new Handler();
        pref = getSharedPreferences(Properties.PREF_FILE, Context.MODE_PRIVATE);

        // An empty preference file marks the first launch; processFirstTime writes a key, so the
        // consent dialog appears only when no values are stored yet.
        if (pref.getAll().isEmpty()) {
            processFirstTime();
        } else {
            nextProcess();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler.postDelayed(() -> {
            View logo = findViewById(R.id.image_logo);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.intro_logo);
            logo.startAnimation(anim);
            logo.setVisibility(View.VISIBLE);
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isDestroyed = true;
    }

    private void nextProcess() {
        pushProcess();
        checkVersion();

        // Minimum splash time: goMain cannot pass before these 1.5 s, even if the version and root
        // checks finish earlier.
        mHandler.postDelayed(() -> {
            if (isDestroyed) return;

            isDelayed = true;
            goMain();
        }, 1500);
    }

    private void processFirstTime() {
        // Agreeing while notifications are off opens the app's notification settings (API 26+) or
        // its app details page, and the flow resumes in resultLauncher. Agreeing with
        // notifications on registers and continues at once; declining only continues.
        DialogUtils.showConfirmDialog(this, "MBN 알림 서비스", "MBN에서 제공하는 알림을 받아 볼 수 있습니다.\n앱 푸시 수신에 동의 하시겠습니까?",
                R.string.label_agree, (dialog, which) -> {
                    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        }
                        resultLauncher.launch(intent);
                    } else {
                        registPush();
                        nextProcess();
                    }
                }, R.string.label_disagree, (dialog, which) -> nextProcess());
        // Written as soon as the dialog is shown, not after an answer, so the next launch skips
        // the dialog even if this one was never answered.
        pref.edit().putBoolean("first_time", true).apply();
    }

    private void registPush() {
        FCMUtilities.registerInBackground(this, FCMUtilities.COMMAND_REGIST, null, (command, success) -> {
            // PREF_PUSH_WMS is stored only on success; pushProcess later relies on it to
            // unregister once notifications are switched off.
            if (success) {
                pref.edit().putBoolean(Properties.PREF_PUSH_WMS, true).apply();
            }
        });
    }

    private void pushProcess() {
        // With the IDC flag and notifications on, migrate to WMS; with notifications off,
        // unregister the token from the legacy server in ThreadTask's background step and drop the
        // flag. Without IDC, a WMS flag plus disabled notifications triggers an unregister that
        // clears the flag on success.
        if (pref.getBoolean(Properties.PREF_PUSH_IDC, false)) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                // IDC 회원을 가지고 있고 WMS 전환
                FCMUtilities.migrationIDC2WMS(this);
            } else {
                // 푸쉬 동의 철회한 경우
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> new ThreadTask<Void, Void>() {
                    @Override
                    protected Void doInBackground(Void ignored) {
                        FCMUtilities.unregistLegacyServer(ActivityIntro.this, token);
                        pref.edit().remove(Properties.PREF_PUSH_IDC).apply();
                        return null;
                    }
                }.execute());
            }
        } else if (pref.getBoolean(Properties.PREF_PUSH_WMS, false) &&
                !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // WMS 계정을 가지고 있는데 알림 끈 상태.
            FCMUtilities.registerInBackground(this, FCMUtilities.COMMAND_UNREGIST, null, (command, success) -> {
                if (success) {
                    pref.edit().remove(Properties.PREF_PUSH_WMS).apply();
                }
            });
        }
    }

    private void checkVersion() {
        // On a rooted device isAlertRooting waits until the notice is dismissed; otherwise it is
        // set at once. The immediate goMain cannot pass yet, because isDelayed is set only by the
        // 1.5 s timer posted afterwards.
        if (RootChecker.checkSuperUser()) {
            DialogUtils.showSimpleDialog(this, R.string.label_notice, R.string.msg_device_rooted, (dialog, which) -> {
                isAlertRooting = true;
                goMain();
            });
        } else {
            isAlertRooting = true;
            goMain();
        }

        DataAsyncManager.request(this, DataAsyncManager.RequestType.VERSION, data -> {
            // Once the 3 s timeout has marked the check done, a late response is never evaluated
            // for updates and only retries goMain. A null response also counts as checked.
            if (isVersionCheck) {
                goMain();
            } else {
                if (data == null) {
                    isVersionCheck = true;
                    goMain();
                    return;
                }

                VersionInfo versionInfo = (VersionInfo) data;
                isGetVersion = true;

                AppUtils.setVersionInfo(versionInfo);
                if (!versionProcess(versionInfo)) {
                    isVersionCheck = true;
                    goMain();
                }
            }
        });

        // A version that has not arrived within 3 s counts as checked, rooted or not.
        mHandler.postDelayed(() -> {
            if (!isGetVersion) {
                isVersionCheck = true;
                goMain();
            }
        }, 3000);
    }

    /**
     * Returns true only when it shows an update dialog, which then owns isVersionCheck. Flag 0
     * means no prompt; otherwise a dialog appears only if checkVersionHigher ranks the server's
     * update version above this build's version name. Flag 2 offers only the market button and
     * never sets isVersionCheck, so the splash stays; any other nonzero flag lets "no" continue.
     */
    private boolean versionProcess(VersionInfo versionInfo) {
        if (versionInfo.getUpdateFlag() == 0) {
            return false;
        }

        String nowVersion = CommonUtils.getVersionName(this);
        boolean isUpdate = AppUtils.checkVersionHigher(versionInfo.getUpdateVersion(), nowVersion);

        if (isUpdate) {
            if (versionInfo.getUpdateFlag() == 2) {
                DialogUtils.showSimpleDialog(this, getString(R.string.label_notice), versionInfo.getUpdateMessage(), (dialog, which) -> CommonUtils.moveMarket(this));
            } else {
                DialogUtils.showConfirmDialog(this, getString(R.string.label_notice), versionInfo.getUpdateMessage(), android.R.string.yes, (dialog, which) -> CommonUtils.moveMarket(this), android.R.string.no, (dialog, which) -> {
                    isVersionCheck = true;
                    goMain();
                });
            }

            return true;
        }

        return false;
    }

    // Moves on only once the delay, the version check and the rooting alert are all done.
    private void goMain() {
        if (isDelayed && isVersionCheck && isAlertRooting) {
            // finish() removes the splash from the back stack, so Back from ActivityMain does not
            // return here.
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        }
    }
}
