/*
 * Tests push handling: a message handed to MyFirebaseMessagingService shows a notification and
 * starts FcmPopupDisplay, whose button opens the link in ActivityWebView. It also covers the older
 * message keys, repeat detection, image attachments fetched from a local server, the cap on active
 * notifications and token refresh. receive() turns key and value pairs into a RemoteMessage for a
 * freshly set-up service; the current key set's text values are sent EUC-KR percent-encoded and
 * expected back decoded.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import kr.co.mk.mbntv.activity.ActivityIntro;
import kr.co.mk.mbntv.activity.ActivityWebView;
import kr.co.mk.mbntv.fcm.FCMUtilities;
import kr.co.mk.mbntv.fcm.FcmPopupDisplay;
import kr.co.mk.mbntv.fcm.MyFirebaseMessagingService;
import stubs.StubServers;

public class PushTest extends AppTestBase {

    /**
     * The query string checks that the link survives the encoding round trip unchanged.
     */
    private static final String LINK = "https://m.news.example/news/1?from=push";

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private MyFirebaseMessagingService receive(String... pairs) {
        Bundle bundle = new Bundle();
        // Pairs alternate key and value; an odd count would index past the end.
        for (int i = 0; i < pairs.length; i += 2)
            bundle.putString(pairs[i], pairs[i + 1]);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        return service;
    }

    private static String euckr(String text) throws Exception {
        // Percent-encodes in EUC-KR; ASCII letters and digits pass through unchanged.
        return URLEncoder.encode(text, "EUC-KR");
    }

    @Test
    public void messageShowsANotificationAndThePopupThatOpensTheLink() throws Exception {
        receive("from", "sender", "msg", euckr("속보: 첫 소식"), "url", euckr(LINK), "param", "p1");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // Both the short text and the expanded big text carry the decoded message.
        assertEquals("속보: 첫 소식", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("속보: 첫 소식", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping the notification opens the link in ActivityWebView through extra_content.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityWebView.class.getName(), opens.getComponent().getClassName());
        assertEquals(LINK, opens.getStringExtra("extra_content"));

        Intent popupIntent = nextStarted();
        assertEquals(FcmPopupDisplay.class.getName(), popupIntent.getComponent().getClassName());
        FcmPopupDisplay popup = Robolectric.buildActivity(FcmPopupDisplay.class, popupIntent).setup().get();
        assertEquals("속보: 첫 소식", shadowOf(dialog()).getMessage().toString());
        assertEquals("닫기", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the same link and finishes the popup.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = nextStarted();
        assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(LINK, page.getStringExtra("extra_content"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void legacyKeysAreReadAndARepeatIsDropped() throws Exception {
        // Older keys arrive unencoded; a REL_URL that is no http or https link makes the
        // notification open ActivityIntro instead.
        receive("CONTENT", "예전 형식", "REL_URL", "not a link");
        Intent popupIntent = nextStarted();
        assertEquals("예전 형식", popupIntent.getStringExtra("extra_content"));
        Intent opens = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityIntro.class.getName(), opens.getComponent().getClassName());

        // The same content again counts as a repeat: no popup starts.
        receive("CONTENT", "예전 형식");
        assertNull(nextStarted());
    }

    @Test
    public void aDownloadedImageMakesABigPictureNotification() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, read back for the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            receive("msg", euckr("사진 속보"), "attach", euckr("http://127.0.0.1:" + images.getAddress().getPort() + "/a.png"));
        } finally {
            // The server stops as soon as receive returns, so the image must already have been
            // fetched during the call.
            images.stop(0);
        }
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void moreThanNineteenActiveNotificationsAreCleared() {
        Notification other = new Notification.Builder(app, "other").setSmallIcon(R.mipmap.ic_notification).build();
        // Nineteen notifications on another channel.
        for (int id = 1; id <= 19; id++)
            notifications().notify(id, other);
        FCMUtilities.generateNotification(app, "스무 번째", null, null, null);
        // 19 active plus the new one gives 20, all kept; with 20 already active, the next clears
        // them and only itself remains, so 1.
        assertEquals(20, notifications().getActiveNotifications().length);
        FCMUtilities.generateNotification(app, "스물한 번째", null, null, null);
        assertEquals(1, notifications().getActiveNotifications().length);
    }

    @Test
    public void onlyTheLastMessageCountsAsAlreadyReceived() {
        // Only the last message is remembered: A repeats at once, but after B it counts as new
        // again.
        assertFalse(FCMUtilities.checkAlreadyReceived(app, "A"));
        assertTrue(FCMUtilities.checkAlreadyReceived(app, "A"));
        assertFalse(FCMUtilities.checkAlreadyReceived(app, "B"));
        assertFalse(FCMUtilities.checkAlreadyReceived(app, "A"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredUnlessPushWasRefused() throws Exception {
        // The new token is stored as push_token and registered in the background.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", pref().getString("push_token", null));
        waitFor(() -> StubServers.TOKENS.contains("token-1"));

        // Once push was refused, a later token is not stored and token-1 stays.
        pref().edit().putBoolean("push_alim_wms", false).apply();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-1", pref().getString("push_token", null));
    }
}
