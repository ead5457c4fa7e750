/*
 * Receives Firebase pushes and token refreshes. Fields of a data payload are URL-decoded as EUC-KR
 * from the msg, attach, url and param keys. When msg yields nothing, the code falls back to the
 * raw CONTENT, PUSH_IMG_URL and REL_URL keys. A message that differs from the last stored one is
 * shown both as a notification and as a popup. A new token is saved and registered only while
 * push_alim_wms is true.
 */
package kr.co.mk.mbntv.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Map;

import kr.co.mk.mbntv.utils.CommonUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {

        super.onNewToken(s);

        final SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

        // An unset flag counts as consent, so a fresh install saves and registers its first token.
        boolean isRegist = pref.getBoolean("push_alim_wms", true);
        if(isRegist) {

            // 수신동의인 경우 key 업데이트하고 서버에 갱신
            pref.edit().putString("push_token", s).apply();
            FCMUtilities.registerInBackground(this, FCMUtilities.COMMAND_REGIST, s, null, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        CommonUtils.debug("########## FCM - From: " + remoteMessage.getFrom());

        // Only the data payload drives the display; the notification part is just logged.
        if (remoteMessage.getData().size() > 0) {
            CommonUtils.debug("########## FCM - Message data payload: " + remoteMessage.getData());

            handleNow(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            CommonUtils.debug("########## FCM - Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleNow(Map<String, String> data) {

        String content = null;
        try {
            // A missing key passes null to URLDecoder.decode, which throws. The exception is
            // caught and the field stays null, as it does for malformed encoding.
            content = URLDecoder.decode(data.get("msg"), "euc-kr");
        } catch (Exception e) {}

        String imgUrl = null;
        try {
            imgUrl = URLDecoder.decode(data.get("attach"), "euc-kr");
        } catch (Exception e) {}

        String relUrl = null;
        try {
            relUrl = URLDecoder.decode(data.get("url"), "euc-kr");
        } catch (Exception e) {}

        String param = null;
        try {
            param = URLDecoder.decode(data.get("param"), "euc-kr");
        } catch (Exception e) {}

        // The fallback depends only on content, yet it overwrites imgUrl and relUrl even if they
        // were decoded; param keeps whatever was decoded.
        if (content == null) {
            // IDC fcm backup routine
            content = data.get("CONTENT");
            imgUrl = data.get("PUSH_IMG_URL");
            relUrl = data.get("REL_URL");
        }

        // checkAlreadyReceived also stores content as the new last message, so calling it is
        // itself a state change.
        if (content != null && !FCMUtilities.checkAlreadyReceived(this, content)) {
            // 미수신 메시지
            handleMessage(this, content, imgUrl, relUrl, param);
        }
    }

    private void handleMessage(Context context, String message, String imgUrl, String relUrl, String param) {

        CommonUtils.debug(String.format("########## FCM [%s] MESSAGE :: %s, THUMB : [%s], LINK : [%s], PARAM : [%s]", Calendar.getInstance().getTime(), message, imgUrl, relUrl, param));

        // Both calls share one try block, so an exception while building the notification also
        // skips the popup.
        try {
            FCMUtilities.generateNotification(context, message, imgUrl, relUrl, param);
            FCMUtilities.generateMessageDialog(context, message, imgUrl, relUrl, param);
        } catch (Exception e) {
            CommonUtils.debug(e);
        }
    }
}
