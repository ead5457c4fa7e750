/*
 * Activity that shows a pushed message as an alert which cannot be dismissed without a button. It
 * is started by generateMessageDialog and reads extra_content and extra_link from each intent it
 * receives. The positive button opens the link in the web view, or the intro screen if the link is
 * not linkable. Either button finishes the activity.
 */
package kr.co.mk.mbntv.fcm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.activity.ActivityIntro;
import kr.co.mk.mbntv.activity.ActivityWebView;
import kr.co.mk.mbntv.utils.CommonUtils;

public class FcmPopupDisplay extends AppCompatActivity {

	private AlertDialog mAlertDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		showMessageDialog(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		showMessageDialog(intent);
	}
	
	private void showMessageDialog(Intent intent) {

		if (intent == null) {
			return;
		}

		final String content = intent.getStringExtra("extra_content");
		final String link = intent.getStringExtra("extra_link");
		
		// Closes any dialog already showing, so that a push arriving while the popup is open
		// replaces the old message instead of stacking a second dialog.
		if (mAlertDialog != null) {
			
			if (mAlertDialog.isShowing()) {
				
				mAlertDialog.dismiss();
			}
			mAlertDialog = null;
		}
		
		mAlertDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(R.string.app_name)
		.setIcon(R.mipmap.ic_launcher)
		.setMessage(content)
		.setPositiveButton("앱 실행", (dialog, which) -> {

			Intent newintent;

			if (CommonUtils.checkLinkable(link)) {

				newintent = new Intent(FcmPopupDisplay.this, ActivityWebView.class);
				newintent.putExtra("extra_content", link);
			}
			else {

				newintent = new Intent(FcmPopupDisplay.this, ActivityIntro.class);
			}

			startActivity(newintent);
			finish();
		})
		.setNegativeButton("닫기", (dialog, which) -> {

			finish();
		})
		.create();
		
		mAlertDialog.show();
	}
}
