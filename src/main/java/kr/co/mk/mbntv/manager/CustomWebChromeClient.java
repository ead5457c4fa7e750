/*
 * Extends WebChromeClient for four jobs: a page-load progress bar, new windows, file choosing with
 * optional camera capture, and fullscreen video. The constructor registers a file-result launcher
 * and a permission launcher on the given activity or fragment. If the object is neither, both
 * launchers stay null and onShowFileChooser does nothing. The chooser flow shares the callback,
 * view and params fields: onShowFileChooser saves them, permissionProcess replays
 * onShowFileChooser with them once every permission is granted, and fileProcess hands the chosen
 * URIs to the callback and clears it. Fullscreen video saves orientation and system UI flags in
 * onShowCustomView, and onHideCustomView restores them.
 */
package kr.co.mk.mbntv.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.fragment.DialogFragmentWebView;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;
import kr.co.mk.mbntv.utils.PermissionUtils;

/**
 * className       : CustomWebChromeClient
 * Description     : WebView에 파일 읽기 기능을 추가하기 위한 클래스입니다.
 **/
public class CustomWebChromeClient extends WebChromeClient {
    /**
     * Pending callback from the WebView for the current chooser request; it is set to null after
     * fileProcess or permissionProcess passes it a value.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Where the camera app is asked to write its capture; fileProcess falls back to it when the
     * result carries no Intent.
     */
    private Uri cameraFileUri;
    private final ProgressBar progress;
    private Activity activity;
    /**
     * fileChooserParams and webView are kept only so permissionProcess can call onShowFileChooser
     * again with the same request.
     */
    private FileChooserParams fileChooserParams;
    private WebView webView;
    private ActivityResultLauncher<Intent> startActivityForFile;
    private ActivityResultLauncher<String[]> startActivityForPermission;
    private final FragmentManager fragmentManager;

    public CustomWebChromeClient(Object fragment, FragmentManager fragmentManager, ProgressBar progress) {
        this.fragmentManager = fragmentManager;
        this.progress = progress;
        if(fragment instanceof AppCompatActivity) {
            activity = (Activity) fragment;
            // The same two handlers are registered whether the owner is an activity or a fragment,
            // so the rest of the class does not depend on which it was.
            startActivityForFile = ((AppCompatActivity) fragment).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::fileProcess);
            startActivityForPermission = ((AppCompatActivity) fragment).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::permissionProcess);
        } else if(fragment instanceof Fragment) {
            activity = ((Fragment) fragment).getActivity();
            startActivityForFile = ((Fragment) fragment).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::fileProcess);
            startActivityForPermission = ((Fragment) fragment).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::permissionProcess);
        }
    }

    /**
     * 파일 선택 후 처리
     * @param result 파일 선택 결과
     */
    private void fileProcess(ActivityResult result) {
        CommonUtils.debug("########## fileProcess :: %s", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            // A capture that writes to EXTRA_OUTPUT can return RESULT_OK with no Intent. Wrapping
            // cameraFileUri in a new Intent lets parseResult return that file as the chosen URI.
            if (data == null) {
                data = new Intent();
                data.setData(cameraFileUri);
            }

            CommonUtils.debug("########## action : %s", data.getAction());
            CommonUtils.debug("########## getData : %s", data.getData());

            Uri[] results = FileChooserParams.parseResult(result.getResultCode(), data);
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            // On cancel the WebView gets null, which tells the page's file input that nothing was
            // chosen.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }

    /**
     * 권한 요청 결과 처리
     * @param result 권한 요청 결과
     */
    private void permissionProcess(Map<String, Boolean> result) {
        // A null result, or any permission that was refused, cancels the pending chooser with
        // null. When every permission is granted, the saved request runs through onShowFileChooser
        // again.
        if (result != null && !result.containsValue(false)) {
            onShowFileChooser(webView, mFilePathCallback, fileChooserParams);
        } else if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(progress == null) {
            return;
        }
        progress.setProgress(newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A tapped link that asks for a new window opens its URL in a DialogFragmentWebView.
        // resultMsg is not sent in this branch, so the WebView creates no new window itself.
        if(view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            String url = view.getHitTestResult().getExtra();
            if(url != null) {
                DialogFragmentWebView.newInstance(url).show(fragmentManager, null);
            }
        } else {
            // Other new-window requests get a full Dialog holding a fresh WebView with the app's
            // settings.
            Dialog dialog = new Dialog(view.getContext(), R.style.AppTheme);
            WebView newWebView = new WebView(view.getContext());

            AppUtils.setWebViewSetting(newWebView);
            // The page's window.close() closes the dialog, and any close releases the WebView.
            newWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(d -> newWebView.destroy());

            dialog.setContentView(newWebView);
            dialog.show();

            // Handing the new WebView to the transport and sending the message makes the source
            // WebView load the new window's content into it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
        }
        // True in both branches, so the WebView treats the new-window request as handled here.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Without a launcher the request is claimed but the callback is never called.
        if(startActivityForFile == null) {
            return true;
        }

        mFilePathCallback = filePathCallback;
        webView = view;
        this.fileChooserParams = fileChooserParams;

        try {
            // The chooser wraps the page's own picker intent; when capture is enabled, a camera
            // intent is added to it below.
            Intent intent = Intent.createChooser(fileChooserParams.createIntent(), "");

            if(fileChooserParams.isCaptureEnabled()) {
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.CAMERA);
                // Android 10 (Q) and older also need external-storage write permission for
                // capture.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // When requestPermissions returns false, the method returns with the callback,
                // view and params still saved. The permission launcher's handler,
                // permissionProcess, picks the request up from there.
                if(!PermissionUtils.requestPermissions(activity, startActivityForPermission, permissions.toArray(new String[0]))) {
                    return true;
                }

                File path;
                String action = null;

                String extension = null;
                // The last image or video type seen decides the capture action and extension; the
                // first type that is neither opens the plain chooser at once. Example:
                // ["image/png", "video/mp4"] gives video capture to an mp4 file.
                for (String acceptType : fileChooserParams.getAcceptTypes()) {
                    if (acceptType.contains("image/")) {
                        action = MediaStore.ACTION_IMAGE_CAPTURE;
                        extension = "jpg";
                    } else if(acceptType.contains("video/")) {
                        action = MediaStore.ACTION_VIDEO_CAPTURE;
                        extension = "mp4";
                    } else {
                        // Other types have no camera to offer: the plain chooser opens.
                        startActivityForFile.launch(intent);
                        return true;
                    }
                }

                // Create file object before show file chooser
                path = new File(activity.getExternalCacheDir(), "sample" + "." + extension);
                // The file name is fixed for each extension, so a later capture of the same type
                // overwrites the earlier one in the external cache. The URI is served by the
                // FileProvider whose authority is the package name plus ".fileprovider".
                cameraFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", path);

                Intent addIntent = new Intent(action);
                addIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);

                // EXTRA_INITIAL_INTENTS lists the camera option next to the file pickers in the
                // same chooser.
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { addIntent });
            }

            startActivityForFile.launch(intent);

        } catch (ActivityNotFoundException e) {
            // The chooser could not be started; the user sees a toast and the saved callback is
            // cleared.
            mFilePathCallback = null;
            Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
            return true;
        }

        return true;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank 10×10 ARGB bitmap is used as the video poster that the WebView shows before
        // playback.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    /**
     * The fields below hold fullscreen-video state: the view that is showing, its container, and
     * the orientation, system UI flags and callback that onHideCustomView needs to restore.
     */
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private int mOriginalOrientation;
    private int prevSystemUiVisibility;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    // 전체화면 처리 (Video)
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view can show at a time; a second request is told at once that its view
        // is hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // The orientation and decor system UI flags are saved first so onHideCustomView can put
        // them back.
        mOriginalOrientation = activity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        prevSystemUiVisibility = decor.getSystemUiVisibility();

        mFullscreenContainer = new FullscreenHolder(activity);
        mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);

        // The navigation and status bars are hidden and the container is laid over the whole decor
        // view.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

        mCustomView = view;
        setFullscreen(true);
        mCustomViewCallback = callback;
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; setFullscreen lets the sensor choose instead.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        // setFullscreen(false) runs while mCustomView is still set, so it can reset that view's
        // system UI flags before the field is cleared.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(prevSystemUiVisibility);
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // Tells the WebView that its fullscreen view has been removed.
        mCustomViewCallback.onCustomViewHidden();
        // The saved orientation replaces the portrait lock that setFullscreen(false) just set.
        activity.setRequestedOrientation(mOriginalOrientation);
    }

    private void setFullscreen(boolean enabled) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled) {
            // FLAG_FULLSCREEN is set or cleared with bit operations on the current window
            // attributes; setAttributes below applies the change in both cases.
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(0);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        window.setAttributes(winParams);
    }
}
