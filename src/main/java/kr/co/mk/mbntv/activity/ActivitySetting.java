/*
 * Settings screen that shows the app version, toggles push registration, picks a web font size and
 * opens pages in the web-view activity. onCreate wires every button to the single onClick, which
 * dispatches by view id. State lives in the private "pref" SharedPreferences under "push_alim_wms"
 * and "level_web_font". setPushNotiButton reads the system notification permission and runs again
 * on each onResume, so returning from the system settings screen refreshes the push area. Choosing
 * a font size stores the level and sets RESULT_OK for the launching activity.
 */
package kr.co.mk.mbntv.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.data.VersionInfo;
import kr.co.mk.mbntv.fcm.FCMUtilities;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;

// 설정
public class ActivitySetting extends FragmentActivity implements View.OnClickListener {

    /**
     * Read by the push and font-size methods without a null check in setPushNotiButton, so it must
     * be assigned in onCreate before setPushNotiButton first runs.
     */
    private SharedPreferences pref;
    private View areaAlimBtn;
    private View areaAlimStateOff;
    private View btnAlim;
    private View progressAlim;
    /**
     * The five font-size buttons, in the order of levels 80, 100, 115, 125 and 150; after any
     * click exactly one of them is selected.
     */
    private View[] webFontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-To-Edge 적용
        AppUtils.setEdgeToEdge(getWindow().getDecorView());
        setContentView(R.layout.activity_setting);
        // Assigned before setPushNotiButton and initWebFontSize run at the end of onCreate,
        // because both read from it.
        pref = getSharedPreferences("pref", MODE_PRIVATE);

        findViewById(R.id.btn_back).setOnClickListener(this);

        areaAlimBtn = findViewById(R.id.area_alim_btn);
        areaAlimStateOff = findViewById(R.id.area_alim_state_off);

        TextView btnAlimStateSetting = findViewById(R.id.btn_alim_state_setting);
        // OR-ing the underline flag into the current flags keeps the paint flags the TextView
        // already has.
        btnAlimStateSetting.setPaintFlags(btnAlimStateSetting.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnAlimStateSetting.setOnClickListener(this);

        btnAlim = findViewById(R.id.btn_alim);
        btnAlim.setOnClickListener(this);

        progressAlim = findViewById(R.id.progress_alim);

        // The array index follows btn_font_size1..5, matching the level order used in
        // initWebFontSize and setWebFontSize.
        webFontSize = new View[5];
        webFontSize[0] = findViewById(R.id.btn_font_size1);
        webFontSize[0].setOnClickListener(this);
        webFontSize[1] = findViewById(R.id.btn_font_size2);
        webFontSize[1].setOnClickListener(this);

        webFontSize[2] = findViewById(R.id.btn_font_size3);
        webFontSize[2].setOnClickListener(this);
        webFontSize[3] = findViewById(R.id.btn_font_size4);
        webFontSize[3].setOnClickListener(this);
        webFontSize[4] = findViewById(R.id.btn_font_size5);
        webFontSize[4].setOnClickListener(this);

        findViewById(R.id.btn_my_vod).setOnClickListener(this);
        findViewById(R.id.btn_contract).setOnClickListener(this);
        findViewById(R.id.btn_notice).setOnClickListener(this);

        String version = CommonUtils.getVersionName(this);
        VersionInfo versionInfo = AppUtils.getVersionInfo();
        // Only an exact string match counts as latest: with installed "1.2.0" and server "1.2" the
        // plain "v1.2.0" is shown, and a null VersionInfo also falls back to the plain text.
        boolean latestVersion = false;
        if (versionInfo != null) {
            String latestVerStr = versionInfo.getUpdateVersion();
            if (version != null && version.equals(latestVerStr))
                latestVersion = true;
        }

        ((TextView) findViewById(R.id.text_version)).setText(latestVersion ? CommonUtils.fromHtml("v" + version + "<font color='red'>(최신버전)</font>") : "v" + version);

        setPushNotiButton();
        initWebFontSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may have changed the system notification permission in the screen opened by
        // callAlimSetting, so the push area is recomputed on every return.
        setPushNotiButton();
    }

    @Override
    public void onClick(View v) {
        // Ids are compared one by one; a view whose id matches none of the branches is ignored.
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
            return;
        } else if (id == R.id.btn_alim) {
            setPush();
            return;
        } else if (id == R.id.btn_alim_state_setting) {
            // 기기 푸시 설정으로 이동
            callAlimSetting();
            return;
        } else if (id == R.id.btn_my_vod) {
            AppUtils.startWebViewActivity(this, getString(R.string.url_my_vod));
            return;
        } else if (id == R.id.btn_contract) {
            AppUtils.startWebViewActivity(this, getString(R.string.url_contract));
            return;
        } else if (id == R.id.btn_notice) {
            AppUtils.startWebViewActivity(this, getString(R.string.url_notice));
            return;
        } else if (id == R.id.btn_font_size1 || id == R.id.btn_font_size2 || id == R.id.btn_font_size3 || id == R.id.btn_font_size4 || id == R.id.btn_font_size5) {
            setWebFontSize(id);
            return;
        }
    }

    /**
     * Opens the system notification settings for this app; both branches use the same action, and
     * below Android O the package and uid go in the "app_package" and "app_uid" extras instead of
     * EXTRA_APP_PACKAGE.
     */
    private void callAlimSetting() {
        final Intent i = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra("app_package", getPackageName());
            i.putExtra("app_uid", getApplicationInfo().uid);
        }
        startActivity(i);
    }

    // 기기 푸시 설정 상태에 따라
    @SuppressLint({"ObsoleteSdkInt", "ContentDescription"})
    private void setPushNotiButton() {
        // When the system blocks notifications, the in-app toggle is hidden and the "off" area
        // with the settings link is shown in its place.
        boolean isPushOn = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (isPushOn) {
            areaAlimStateOff.setVisibility(View.GONE);
            areaAlimBtn.setVisibility(View.VISIBLE);
            // Defaults to false when the user has never registered, so the toggle starts
            // unselected.
            boolean alimEnable = pref.getBoolean("push_alim_wms", false);
            btnAlim.setSelected(alimEnable);
            btnAlim.setContentDescription(alimEnable ? "푸시 설정됨" : "푸시 해제됨");
        } else {
            areaAlimStateOff.setVisibility(View.VISIBLE);
            areaAlimBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Sends COMMAND_UNREGIST when the stored flag is on and COMMAND_REGIST when it is off. The
     * button and preference change only when the callback reports success, so a failure keeps the
     * old state.
     */
    public void setPush() {
        // The command sent is the opposite of the stored state: with true stored, COMMAND_UNREGIST
        // is sent, and on success false is written.
        boolean isOn = pref.getBoolean("push_alim_wms", false);
        // 1: 수신 등록, 2: 수신 해제
        FCMUtilities.registerInBackground(this, isOn ? FCMUtilities.COMMAND_UNREGIST : FCMUtilities.COMMAND_REGIST, progressAlim,
                (command, result) -> {
                    if (result) {
                        // The new state is derived from the command the callback reports, not from
                        // the earlier isOn value.
                        btnAlim.setSelected(command == FCMUtilities.COMMAND_REGIST);
                        pref.edit().putBoolean("push_alim_wms", command == FCMUtilities.COMMAND_REGIST).apply();
                        // Redraws the push area so the content description matches the newly
                        // stored flag.
                        setPushNotiButton();
                    }
                });
    }

    /**
     * Selects the button whose level matches the stored value, defaulting to 100, the second
     * button; a stored level outside the five (e.g. 90) leaves every button unselected.
     */
    private void initWebFontSize()
    {
        if (pref == null) return;
        int fontLevel = pref.getInt("level_web_font", 100);
        for (View btnFontSize : webFontSize)
        {
            if ((fontLevel == 80 && btnFontSize.getId() == R.id.btn_font_size1)
                    || (fontLevel == 100 && btnFontSize.getId() == R.id.btn_font_size2)
                    || (fontLevel == 115 && btnFontSize.getId() == R.id.btn_font_size3)
                    || (fontLevel == 125 && btnFontSize.getId() == R.id.btn_font_size4)
                    || (fontLevel == 150 && btnFontSize.getId() == R.id.btn_font_size5))
                btnFontSize.setSelected(true);
        }
    }

    private void setWebFontSize(int id)
    {
        if (pref == null) return;
        if (webFontSize == null) return;

        // Deselects every other button so only the clicked one stays selected.
        for (View btnFontSize : webFontSize)
            btnFontSize.setSelected(btnFontSize.getId() == id);

        // Maps the clicked id to a level; btn_font_size2, and any other id, falls through to 100.
        int fontLevel = id == R.id.btn_font_size1 ? 80 : id == R.id.btn_font_size3 ? 115 : id == R.id.btn_font_size4 ? 125 : id == R.id.btn_font_size5 ? 150 : 100;
        pref.edit().putInt("level_web_font", fontLevel).apply();
        // RESULT_OK tells the activity that started this one that the web font level changed.
        setResult(RESULT_OK);
    }
}
