/*
 * Shows one URL in a full-size WebView inside a title-less dialog fragment. newInstance puts the
 * URL in the arguments under "extra_content", and onCreateView builds the WebView, attaches the
 * app's custom chrome and web clients, then either loads the URL or dismisses the dialog. onResume
 * and onPause pass lifecycle calls on to the WebView. dismiss destroys the WebView and sets the
 * field to null, so every later lifecycle method checks for null first.
 */
package kr.co.mk.mbntv.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import kr.co.mk.mbntv.R;
import kr.co.mk.mbntv.manager.CustomWebChromeClient;
import kr.co.mk.mbntv.manager.CustomWebViewClient;
import kr.co.mk.mbntv.utils.AppUtils;
import kr.co.mk.mbntv.utils.CommonUtils;

/**
 * className       : DialogFragmentWebView
 * Description     : 웹뷰 팝업 사용하기 위한 Dialog Fragment 입니다.
 **/
public class DialogFragmentWebView extends DialogFragment {
    /**
     * Created in onCreateView and set to null by dismiss once destroyed; while it is null,
     * onResume and onPause do nothing.
     */
    private WebView mWebView;

    /**
     * The URL goes into the fragment's arguments rather than a field, so onCreateView can still
     * read it when the fragment is recreated.
     */
    public static DialogFragmentWebView newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("extra_content", url);

        DialogFragmentWebView fragment = new DialogFragmentWebView();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title bar, and the app theme passed here styles the
        // dialog window.
        setStyle(STYLE_NO_TITLE, R.style.TransBackTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the whole content view; it is built in code with the activity as context
        // and not inflated from a layout.
        mWebView = new WebView(getActivity());
        AppUtils.setWebViewSetting(mWebView);
        // With a null progress bar the chrome client's onProgressChanged returns at once; link
        // popups opened from this page are shown through the parent fragment manager.
        mWebView.setWebChromeClient(new CustomWebChromeClient(this, getParentFragmentManager(), null));
        mWebView.setWebViewClient(new CustomWebViewClient(getActivity(), this, mWebView));
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("extra_content");

            // When the URL fails CommonUtils.checkLinkable, nothing is loaded and the dialog is
            // dismissed straight away.
            if (CommonUtils.checkLinkable(url)) {
                mWebView.loadUrl(url);
            } else {
                dismiss();
            }
        } else {
            dismiss();
        }

        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView == null) {
            return;
        }
        // WebView.onResume resumes the view that onPause paused.
        mWebView.onResume();

        // 닫기 버튼 등을 통해 창을 종료시켰을 경우 URL이 없으므로 팝업 화면 종료
        if (mWebView.getUrl() == null) {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            // The WebView is paused before super.onPause.
            mWebView.onPause();
        }
        super.onPause();
    }

    // Back and a touch outside cancel the dialog without calling dismiss(), so it is called here.
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public void dismiss() {
        if (mWebView != null) {
            // History is cleared before destroy. Setting the field to null means a second dismiss
            // only calls super.dismiss.
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
        super.dismiss();
    }
}
