/*
 * Shows non-cancelable alert dialogs and short toasts built from string resources or plain
 * strings. Every method casts the context to Activity and does nothing when the context is null or
 * the activity is finishing, so callers must pass an Activity.
 */
package kr.co.mk.mbntv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.StringRes;

public final class DialogUtils {

    /**
     * Uses the platform OK label for the single button.
     */
    public static void showSimpleDialog(final Context context, @StringRes int title, @StringRes int msg, DialogInterface.OnClickListener onOkListener) {
        showSimpleDialog(context, title, msg, android.R.string.ok, onOkListener);
    }

    public static void showSimpleDialog(final Context context, @StringRes int title, @StringRes int msg, @StringRes int positiveResId, DialogInterface.OnClickListener onOkListener) {
        // With setCancelable(false), a back press or an outside touch does not close the dialog.
        // Only the button dismisses it, and onOkListener runs then if one was given.
        if (context != null && !((Activity) context).isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A title id of 0 means no title row. The message id is always set.
            if (title != 0)
                builder.setTitle(title);
            builder.setCancelable(false).setMessage(msg).setPositiveButton(positiveResId, onOkListener).show();
        }
    }

    public static void showSimpleDialog(final Context context, String title, String msg, DialogInterface.OnClickListener onOkListener) {
        if (context != null && !((Activity) context).isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
                builder.setTitle(title);
            builder.setCancelable(false).setMessage(msg).setPositiveButton(android.R.string.ok, onOkListener).show();
        }
    }

    /**
     * Title and message are text, but both button labels are resource ids. A null title leaves the
     * dialog without a title.
     */
    public static void showConfirmDialog(final Context context, String title, String msg, @StringRes int positiveResId, DialogInterface.OnClickListener onOkListener, @StringRes int negativeResId, DialogInterface.OnClickListener onCancelListener) {
        if (context != null && !((Activity) context).isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
                builder.setTitle(title);
            builder.setCancelable(false).setMessage(msg).setPositiveButton(positiveResId, onOkListener).setNegativeButton(negativeResId, onCancelListener).show();
        }
    }

    public static void showSimpleToast(Context context, @StringRes int msg) {
        // A message id of 0 is skipped rather than passed to Toast.
        if (context != null && !((Activity) context).isFinishing() && msg != 0)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
