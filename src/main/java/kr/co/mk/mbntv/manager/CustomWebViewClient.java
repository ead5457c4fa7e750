/*
 * Adds downloads and app links to a WebView. The constructor makes this object the WebView's
 * download listener and registers a permission launcher on the given activity or fragment.
 * onDownloadStart saves its arguments in fields and then starts the download: directly above
 * Android 10, otherwise only once write permission is granted. When the permission result comes
 * in, the launcher's handler runs onDownloadStart again with the saved values. Links whose scheme
 * is not http or file leave the WebView as intents to other apps.
 */
package kr.co.mk.mbntv.manager;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.utils.CommonUtils;
import kr.co.mk.mbntv.utils.DialogUtils;
import kr.co.mk.mbntv.utils.PermissionUtils;

/**
 * className       : CustomWebViewClient
 * Description     : WebView에 다운로드 기능을 추가하기 위한 클래스입니다.
 **/
public class CustomWebViewClient extends WebViewClient implements DownloadListener {
    private final Activity activity;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    /**
     * The last download's arguments are kept so the permission handler can replay the same
     * download.
     */
    private String downUrl;
    private String downUserAgent;
    private String downContentDisposition;
    private String downMimeType;
    private long downContentLength;

    public CustomWebViewClient(Activity activity, Object fragment, WebView webView) {
        this.activity = activity;
        webView.setDownloadListener(this);

        if(fragment instanceof AppCompatActivity) {
            // If any permission was refused, a toast is shown and no download starts; otherwise
            // the saved download is tried again.
            requestPermissionLauncher = ((AppCompatActivity) fragment).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if(result != null && result.containsValue(false)) {
                    DialogUtils.showSimpleToast(activity, R.string.msg_require_permission);
                    return;
                }
                onDownloadStart(downUrl, downUserAgent, downContentDisposition, downMimeType, downContentLength);
            });
        } else if(fragment instanceof Fragment) {
            requestPermissionLauncher = ((Fragment) fragment).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if(result != null && result.containsValue(false)) {
                    DialogUtils.showSimpleToast(activity, R.string.msg_require_permission);
                    return;
                }
                onDownloadStart(downUrl, downUserAgent, downContentDisposition, downMimeType, downContentLength);
            });
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        downUrl = url;
        downUserAgent = userAgent;
        downContentDisposition = contentDisposition;
        downMimeType = mimeType;
        downContentLength = contentLength;

        // Above Android 10 (Q) no storage permission is requested. On older versions, a false
        // result from requestPermissions leaves the download to the permission handler.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            startDownload();
        } else if(PermissionUtils.requestPermissions(activity, requestPermissionLauncher, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startDownload();
        }
    }

    private void startDownload() {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
            // The file name is taken from Content-Disposition when it has filename=. Example:
            // attachment; filename="report.pdf" gives report.pdf. With no match replaceFirst
            // returns the input unchanged, and the equality check below falls back to
            // URLUtil.guessFileName.
            String fileName = downContentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");

            if(downContentDisposition.equals(fileName)) {
                fileName = URLUtil.guessFileName(downUrl, downContentDisposition, downMimeType);
            }
            // Only the name's last part is kept, and one of dots alone is guessed from the URL, so
            // the file stays in the downloads folder.
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            // Example: a filename of ../x.pdf becomes x.pdf, while .. is replaced by a name
            // guessed from the URL and MIME type only.
            if(fileName.matches("\\.*")) {
                fileName = URLUtil.guessFileName(downUrl, null, downMimeType);
            }

            // The download is visible to the media scanner, its notification stays after it
            // completes, and it is saved in the public Downloads folder.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // If there is no DownloadManager, nothing is queued and no toast appears.
            if(downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(activity, "파일을 다운로드 합니다.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure while building or queuing the request shows the cannot-download toast
            // instead.
            CommonUtils.debug(e);
            Toast.makeText(activity, "파일을 다운로드 할 수 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        CommonUtils.debug("########## shouldOverrideUrlLoading : %s", url);
        // handleUrl returns true when it dealt with the URL itself; otherwise the default
        // WebViewClient decision applies.
        return handleUrl(url) || super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * The String overload covers older Android versions and runs the same handleUrl logic.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        CommonUtils.debug("########## shouldOverrideUrlLoading : %s", url);
        return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
    }

    private boolean handleUrl(String url) {
        try {
            String linkUrl = url.toLowerCase();
            // The check runs on the lower-cased URL, and "http" also covers https. These URLs stay
            // in the WebView; every other scheme is parsed as an intent URI.
            if(linkUrl.startsWith("http") || linkUrl.startsWith("file")) {
                return false;
            } else {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The BROWSABLE category and the cleared component and selector limit the intent
                // to activities that accept browsable links, rather than a component named in the
                // URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            CommonUtils.debug(e);
            Toast.makeText(activity, R.string.msg_not_exist_application, Toast.LENGTH_SHORT).show();
            // 스키마가 intent일 경우 google play로 이동
            if(url.contains("#Intent;")) {
                Pattern pattern = Pattern.compile("(package=)(.+?)(;end)");
                Matcher matcher = pattern.matcher(url);

                if(matcher.find()) {
                    String packageName = matcher.group(2);
                    if(packageName != null) {
                        CommonUtils.moveMarket(activity, packageName, false);
                    }
                }
            }
            // True even on failure, so the WebView never tries to load the unsupported scheme
            // itself.
            return true;
        }
    }
}
