/*
 * Robolectric tests of the web clients that ActivityMain puts on its WebView. openMain reads both
 * clients back from the view's shadow, and each test then calls their callbacks directly, as the
 * WebView would. The file chooser tests answer the app's activity and permission requests through
 * the main activity's shadow, then read the page's answer from chosen and answered. Downloads are
 * read back from the shadowed DownloadManager's queue, and URL overriding is checked against the
 * intents that get started.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kr.co.mk.mbntv.activity.ActivityMain;
import kr.co.mk.mbntv.fragment.DialogFragmentWebView;
import kr.co.mk.mbntv.manager.CustomWebChromeClient;
import kr.co.mk.mbntv.manager.CustomWebViewClient;

public class WebClientsTest extends AppTestBase {

    private ActivityMain main;
    private WebView web;
    private CustomWebChromeClient chrome;
    private CustomWebViewClient client;
    /**
     * Holds what the page's file chooser callback last received. It is null both after a cancel
     * and when the callback was never called, which is why answered is kept beside it.
     */
    private Uri[] chosen;
    private boolean answered;

    @Before
    public void openMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        web = main.findViewById(R.id.web_view);
        chrome = (CustomWebChromeClient) shadowOf(web).getWebChromeClient();
        client = (CustomWebViewClient) shadowOf(web).getWebViewClient();
    }

    /** The WebView provider is the device's; this one parses a file chooser's result as it does. */
    private static void installWebViewProvider() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.Statics.class }, (proxy, method, args) ->
                (int) args[0] == Activity.RESULT_OK && ((Intent) args[1]).getData() != null ? new Uri[] { ((Intent) args[1]).getData() } : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.class }, (proxy, method, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    private Message windowRequest(int hitType, String url) {
        // The hit test result stands for what was touched. The message carries a WebViewTransport,
        // through which the app hands the new WebView back from onCreateWindow.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(hitType, url));
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
    }

    private void chooseFile(boolean capture) {
        // Offers images only, in single-file mode; capture decides whether the app takes the
        // camera path.
        installWebViewProvider();
        chrome.onShowFileChooser(web, uris -> { answered = true; chosen = uris; }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    }

    /** The last activity started, after any permission requests before it. */
    private Intent lastStarted() {
        // Drains every started intent and keeps the last one; in the capture flow the permission
        // request comes first and the chooser comes last.
        Intent last = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted())
            last = next;
        return last;
    }

    /** Answers the app's last permission request as the permission controller would. */
    private void answerLastRequest(boolean grant) {
        Intent request = null;
        // Keeps the last permission request among the started intents. One must have been started
        // since the queue was last drained, or request stays null.
        for (Intent next = nextStarted(); next != null; next = nextStarted())
            request = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) ? next : request;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting at app level as well makes later permission checks agree with the answer given.
        if (grant)
            shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The answer arrives as the result of the request intent, with the permission names and
        // one result per name, which is how an activity receives a permission answer.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void linkInANewWindowOpensTheWebViewDialogFragment() {
        // A link opened outside a dialog by a user gesture opens in a DialogFragmentWebView.
        // Idling the looper commits the fragment transaction before the fragment is looked up.
        assertTrue(chrome.onCreateWindow(web, false, true, windowRequest(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://m.news.example/popup")));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragmentWebView popup = (DialogFragmentWebView) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals("https://m.news.example/popup", shadowOf((WebView) popup.getView()).getLastLoadedUrl());
    }

    @Test
    public void scriptWindowOpensADialogHoldingTheNewWebView() {
        Message request = windowRequest(WebView.HitTestResult.UNKNOWN_TYPE, null);
        // A script window with no URL makes the app build a new WebView inside a shown Dialog and
        // return it through the transport, so its root view is that dialog's decor view.
        assertTrue(chrome.onCreateWindow(web, true, false, request));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView opened = ((WebView.WebViewTransport) request.obj).getWebView();
        assertSame(dialog.getWindow().getDecorView(), opened.getRootView());
    }

    @Test
    public void chosenFilesGoBackToThePageAndCancelGivesNull() {
        chooseFile(false);
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, chosen);

        chooseFile(false);
        // The first round left answered true, so it is reset here to show that cancelling also
        // calls back, with null.
        answered = false;
        shadowOf(main).receiveResult(lastStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(chosen);
    }

    @Test
    public void captureAsksForTheCameraThenOffersAFileProviderUri() {
        chooseFile(true);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        answerLastRequest(true);

        Intent chooser = lastStarted();
        // The camera is the chooser's first initial intent and writes to a FileProvider Uri under
        // the app's authority. An OK result with no data then gives the page that Uri.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.co.mk.mbntv.fileprovider", photo.getAuthority());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, chosen);
    }

    @Test
    public void deniedCameraAnswersThePageWithNull() {
        chooseFile(true);
        // A refused camera still answers the page, with null, so the chooser is not left pending.
        answerLastRequest(false);
        assertTrue(answered);
        assertNull(chosen);
    }

    @Test
    public void videoCoversTheScreenAndIsRemovedAgain() {
        View video = new View(main);
        boolean[] hidden = { false };
        // The video goes into a holder added to the window's decor view, and the window turns
        // fullscreen. Hiding it removes the holder, calls the callback and clears the flag.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup holder = (ViewGroup) video.getParent();
        assertSame(main.getWindow().getDecorView(), holder.getParent());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertNull(holder.getParent());
        assertTrue(hidden[0]);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private Uri downloaded(String url, String contentDisposition, String mimeType) {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Compares the request count before and after the call. It returns null when nothing was
        // enqueued, as while a permission is being asked, and otherwise the destination of the
        // newest request.
        int before = downloads.getRequestCount();
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", contentDisposition, mimeType, 100);
        if (downloads.getRequestCount() == before)
            return null;
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getDestination();
    }

    @Test
    public void downloadIsNamedFromContentDispositionElseGuessed() {
        // A Content-Disposition filename wins. With "inline" and no name, the URL's last segment
        // is used. "../reports/report.txt" is cut to "report.txt" and saved directly in the
        // Downloads directory.
        assertEquals("report.pdf", downloaded("https://m.news.example/files/7", "attachment; filename=\"report.pdf\"", "application/pdf").getLastPathSegment());
        assertEquals("clip.mp4", downloaded("https://m.news.example/files/clip.mp4", "inline", "video/mp4").getLastPathSegment());
        Uri nested = downloaded("https://m.news.example/files/7", "attachment; filename=\"../reports/report.txt\"", "text/plain");
        assertEquals("report.txt", nested.getLastPathSegment());
        assertEquals(Environment.DIRECTORY_DOWNLOADS, new File(nested.getPath()).getParentFile().getName());
    }

    @Test
    public void downloadBelowApi30AsksForStorageFirst() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 29 so the storage permission path is taken. The grant is answered
        // before finally restores the real value, so the download is enqueued on that path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertNull(downloaded("https://m.news.example/files/7", "attachment; filename=a.txt", "text/plain"));
            assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
            answerLastRequest(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals("a.txt", shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getDestination().getLastPathSegment());
    }

    @Test
    public void otherSchemesStartAnIntentAndUnknownAppsGoToTheMarket() {
        // An https page stays in the WebView (false), while tel: is handed to an activity with the
        // same data.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.news.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals("tel:0212345678", nextStarted().getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves an intent. That
        // makes the scanner app count as missing, while the market link resolves to the registered
        // store.
        shadowOf(app).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner")), store);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // A missing app gets a toast, then its market details page, built from the package named
        // in the intent URL.
        assertEquals(app.getString(R.string.msg_not_exist_application), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.example.scanner", nextStarted().getDataString());
    }
}
