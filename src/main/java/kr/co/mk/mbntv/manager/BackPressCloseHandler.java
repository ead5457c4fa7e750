/*
 * Finishes the activity only when back is pressed twice within 2000 ms; the first press shows a
 * toast and records its time. backKeyPressedTime starts at 0, so the first press ever always shows
 * the toast. Example: presses at t and t+1500 finish the activity, while a second press at t+2500
 * only shows the toast again.
 */
package kr.co.mk.mbntv.manager;

import android.app.Activity;
import android.widget.Toast;

import kr.co.mk.mbntv.R;

/**
 * className       : BackPressCloseHandler
 * Description     : 뒤로가기 버튼을 2회 터치시 종료하도록 만들어주는 클래스입니다.
 **/
public class BackPressCloseHandler {
    private long backKeyPressedTime;
    private Toast toast;
    private final Activity activity;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            toast = Toast.makeText(activity, R.string.msg_exit_request, Toast.LENGTH_SHORT);
            toast.show();

        } else if ((System.currentTimeMillis() <= backKeyPressedTime + 2000)) {
            activity.finish();
            // The toast is always set here, because a press inside the window can only follow a
            // press that showed it.
            toast.cancel();
        }
    }
}
