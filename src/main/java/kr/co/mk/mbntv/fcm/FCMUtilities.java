package kr.co.mk.mbntv.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.activity.ActivityIntro;
import kr.co.mk.mbntv.activity.ActivityWebView;
import kr.co.mk.mbntv.data.PushRegistResult;
import kr.co.mk.mbntv.manager.DataAsyncManager;
import kr.co.mk.mbntv.manager.ThreadTask;
import kr.co.mk.mbntv.parser.ParserFactory;
import kr.co.mk.mbntv.utils.CommonUtils;

import okhttp3.FormBody;

public class FCMUtilities {

	private static final String APP_NAME_WMS = "MBN";
	private static final String APP_NAME_IDC = "MBN_MOBILE";

	public interface FcmResultListener {
		void onComplete(int command, boolean success);
	}

	public static final int COMMAND_REGIST = 1;
	public static final int COMMAND_UNREGIST = 2;


	/**
	 * Every notification is posted under this one ID, so a new push replaces the previous
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 945213579;
	
	public static void generateNotification(Context context, String msg, String imgUrl, String relUrl, String param) {
        String appName = context.getString(R.string.app_name);
        String pkgName = context.getPackageName();
        String noti_ch_id = context.getString(R.string.default_notification_channel_id);

        NotificationManager noti_mnger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(noti_mnger == null) {
            return;
        }

        StatusBarNotification[] notifies = noti_mnger.getActiveNotifications();
        // With 20 or more active notifications, the last 20 array entries are cancelled; for
        // example, with 25 active the loop runs from index 24 down to 5, leaving indices 0 to 4.
        if (notifies != null && notifies.length >= 20) {
            // 20개 이상 쌓이면 목록 끝에서부터 20개 제거
            for (int i = notifies.length - 1; i > notifies.length - 21 ; i--) {
                noti_mnger.cancel(notifies[i].getId());
            }
        }

        Intent intent;
        // The tap target is the web view, given the link, when checkLinkable accepts relUrl, and
        // the intro screen otherwise.
        if(CommonUtils.checkLinkable(relUrl)) {
            // 링크 정보 있으면서 링크 맵핑 패턴
            intent = new Intent(context, ActivityWebView.class);
            intent.putExtra("extra_content", relUrl);
        }
        else {
            intent = new Intent(context, ActivityIntro.class);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later notification for the same activity
        // overwrite the extras of the earlier PendingIntent. FLAG_IMMUTABLE is required on recent
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android O; creating the same channel ID on every
        // call does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(noti_ch_id, appName + " 속보", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("NewsTV 속보");
            mChannel.enableLights(true);
            mChannel.setLightColor(0xFFFF9600);
            noti_mnger.createNotificationChannel(mChannel);
        }

        Bitmap bitmap = null;
        // The image is downloaded synchronously on the calling thread. A failure, or an empty
        // body, leaves bitmap null, so the text style is used instead.
        if(CommonUtils.checkLinkable(imgUrl)) {
            try {
                byte[] data = DataAsyncManager.requestSync(imgUrl);
                if (data != null && data.length > 0) {
                    // big picture style ok
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception e) {
            }
        }
        NotificationCompat.Style style;
        // Without a downloaded image, the launcher icon serves as the large icon and the message
        // is shown in expanded text form.
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            style = new NotificationCompat.BigTextStyle().setBigContentTitle(appName).bigText(msg);
        }
        else {
            style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, noti_ch_id)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
			.setSmallIcon(R.mipmap.ic_notification)
            .setLargeIcon(bitmap)
            .setContentTitle(appName)
            .setContentText(msg)
			.setStyle(style)
			.setContentIntent(pendingIntent)
            .setGroup(pkgName)
            .setGroupSummary(true);

        // Because the ID is fixed, this call replaces any notification from an earlier push that
        // is still showing.
        noti_mnger.notify(NOTIFICATION_ID, mBuilder.build());
    }

	public static void generateMessageDialog(Context context, String message, String imgUrl, String relUrl, String param) {

		Intent intent = new Intent(context, FcmPopupDisplay.class);
		intent.putExtra("extra_content", message);
		intent.putExtra("extra_type", param);
		intent.putExtra("extra_link", relUrl);
		// NEW_TASK is needed because the context can be the messaging service rather than an
		// activity. SINGLE_TOP sends a repeat push to onNewIntent of a popup that is already on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * Only an immediate repeat is suppressed, because any different message overwrites the stored
	 * one. For example, receiving A, then B, then A returns false three times, while A followed by
	 * A returns true the second time.
	 */
	public static boolean checkAlreadyReceived(Context context, String message) {
		// 기존에 수신했는지 체크 후 UI 를 생성하지 않음.
		// 새 이미지가 들어오더라도 기존 수신한 동일 메시지가 파라미터로 들어오면 UI 를 생성하지 않음.
		SharedPreferences pref = getAppPreferences(context);
		String last = pref.getString("gcm_message", null);
		
		if (last != null && last.equals(message)) {
			CommonUtils.debug("FCMUtilities - message is already received !!!!! -- return");
			return true;
		} else {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("gcm_message", message);
			edit.apply();
		}
		return false;
	}

	public static void registerInBackground(final Context context, final int command, final View progress, final FcmResultListener listener) {

		// Firebase is initialized first so that the token lookup has an app instance; the
		// registration continues only in the success callback.
		FirebaseApp.initializeApp(context);

		FirebaseMessaging
				.getInstance()
				.getToken()
				.addOnSuccessListener(id -> registerInBackground(context, command, id, progress, listener));
	}

	public static void registerInBackground(final Context context, final int command, final String id, final View progress, final FcmResultListener listener) {

		// Shows the progress view, posts the token, then hides the view and passes the command and
		// the outcome to the listener. The outcome is false if posting threw an exception.
		new ThreadTask<Void, Boolean>() {

			@Override
			protected void onPreExecute() {

				if (progress != null && progress.getVisibility() != View.VISIBLE) {

					progress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected Boolean doInBackground(Void param) {

				boolean result = false;

				try {

					if (command == COMMAND_REGIST) {
						
						CommonUtils.debug("FCMUtitlties - Device registered, registration ID=" + id);
					}
					result = setRegistToServerNew(context, command, id);
				}
				catch (Exception e) {
					
					CommonUtils.debug("FCMUtitlties - Error :" + e.getMessage());
				}
				return result;
			}

			@Override
			protected void onPostExecute(final Boolean result) {

				if (progress != null && progress.getVisibility() == View.VISIBLE) {

					progress.setVisibility(View.GONE);
				}

				if (listener != null) {

					listener.onComplete(command, result);
				}
			}

		}.execute();
	}

	private static SharedPreferences getAppPreferences(Context context) {
		
		return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	/**
	 *   기존 IDC 서버 등록을 해제하고 새 서버에 토큰을 등록한다.
	 */
	public static void migrationIDC2WMS(Context context) {

		FirebaseApp.initializeApp(context);

		// The same pref file as getAppPreferences, opened directly.
		final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

		String id = pref.getString("push_token", null);
		// With no saved token, the current token is fetched and, after migration starts, saved. In
		// both branches push_alim_wms is set to true right after the background task starts,
		// before its result is known.
		if (CommonUtils.checkNull(id)) {

			FirebaseMessaging
					.getInstance()
					.getToken()
					.addOnSuccessListener(newid -> {

						CommonUtils.debug("### MIGRATE ID(new) : " + newid);

						migrateInBackground(context, newid);

						// migrate 처리 완료한 ID 저장
						pref.edit().putString("push_token", newid).putBoolean("push_alim_wms", true).apply();
					});
		}
		else {

			CommonUtils.debug("### MIGRATE ID(saved) : " + id);

			migrateInBackground(context, id);

			// migrate 처리 완료 표시
            pref.edit().putBoolean("push_alim_wms", true).apply();
		}
	}

	/**
	 * Registration on the new server runs only if the legacy unregister returned a non-empty body;
	 * the registration result itself is ignored.
	 */
	private static void migrateInBackground(Context context, String oldregid) {

		new ThreadTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void param) {

				boolean result = unregistLegacyServer(context, oldregid);
				if (result) {

					setRegistToServerNew(context, COMMAND_REGIST, oldregid);
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Success means only that some non-empty response came back; its content is not checked. The
	 * device UUID is sent as both userID and uuid.
	 */
	public static boolean unregistLegacyServer(Context context,  String regid) {
		
		CommonUtils.debug("FCMUtilities - unregistLegacyServer :: " + regid);

		byte[] responseBody = null;

		String uuid = CommonUtils.getDevicesUUID(context);

		FormBody requestBody = new FormBody.Builder()
                .add("regID", regid)
				.add("appName", APP_NAME_IDC)
                .add("appFlag", "Android")
				.add("userID", uuid)
				.add("uuid", uuid)
                .build();

		try {
			responseBody = DataAsyncManager.requestSync("https://push-server.example/unregister", requestBody);
			CommonUtils.debug("FCMUtilities - responseBody :: " + new String(responseBody));
		}
		catch (Exception e) {

			CommonUtils.debug(e);
		}

		return responseBody != null && responseBody.length != 0;
	}

	private static boolean setRegistToServerNew(Context context, int command, String id) {
		
		CommonUtils.debug("FCMUtilities - setRegistToServerNew :: " + command);
		
		PushRegistResult result = null;
		boolean status = false;

		// COMMAND_REGIST maps to type I; any other command value, including COMMAND_UNREGIST, maps
		// to D.
		String cmd = (command == COMMAND_REGIST) ? "I" : "D";

		FormBody requestBody = new FormBody.Builder()
				.add("appCode", "MBN")
				.add("appDev", "AND_M_APP")
				.add("member_memSeq", "0")
				.add("pcid", CommonUtils.getDevicesUUID(context))
				.add("token", id)
				.add("type", cmd)
				.build();

		try {
			byte[] responseBody = DataAsyncManager.requestSync("https://api-server.example/api/push.insdel", requestBody);
			String resultStr = new String(responseBody);
			CommonUtils.debug("FCMUtilities - responseBody :: " + resultStr);
			result = ParserFactory.getJsonParser().parseJson(resultStr, PushRegistResult.class);
		}
		catch (Exception e) {

			CommonUtils.debug(e);
		}

		// A null result, from a network error or a parse failure, yields false. Otherwise success
		// means any non-zero result code.
		if(result != null && result.getResultCode() != 0) {

			status = true;
		}

		return status;
	}
}
