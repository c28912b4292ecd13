package com.miterio.idexpert_h.model.view.CommonUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;

import app.logging.AppLogger;

/**
 * The app's dialogs. Each show keeps the dialog it opened, so the screen can dismiss it when it
 * goes away (getDialog / setDialog).
 */
public class CommonUI {
    private final Context context;
    private Dialog dialog;

    public CommonUI(Context context) {
        this.context = context;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(context);
    }

    /**
     * Shows the dialog unless its activity is already finishing; a null listener just closes it.
     */
    private AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 2, "Dialog skipped: the activity is finishing.");
            return alertDialog;
        }
        alertDialog.show();
        return alertDialog;
    }

    public void showAlertDialog(String message, DialogInterface.OnClickListener listener) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, message);
        show(builder().setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setCancelable(false));
    }

    public void showAlertDialog(int messageId, DialogInterface.OnClickListener listener) {
        showAlertDialog(context.getString(messageId), listener);
    }

    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, title + ": " + message);
        show(builder().setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setCancelable(cancelable));
    }

    public void showAlertDialog(int titleId, int messageId, DialogInterface.OnClickListener listener, boolean cancelable) {
        showAlertDialog(context.getString(titleId), context.getString(messageId), listener, cancelable);
    }

    /**
     * Two buttons, both answered by the same listener (which tells BUTTON_POSITIVE from BUTTON_NEGATIVE).
     */
    public void showAlertDialog(int titleId, int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, context.getString(messageId));
        show(builder().setTitle(titleId).setMessage(messageId)
                .setPositiveButton(positiveId, listener).setNegativeButton(negativeId, listener).setCancelable(false));
    }

    public void showAlertDialogNoTitle(int messageId, DialogInterface.OnClickListener listener, Boolean cancelable) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, context.getString(messageId));
        show(builder().setMessage(messageId).setPositiveButton(android.R.string.ok, listener).setCancelable(cancelable));
    }

    public void showAlertDialogNoTitle(int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, context.getString(messageId));
        show(builder().setMessage(messageId).setPositiveButton(positiveId, listener)
                .setNegativeButton(negativeId, listener).setCancelable(false));
    }

    /**
     * The positive button runs the listener; the negative one only closes the dialog.
     */
    public void showAlertDialogWithPositive(int titleId, int messageId, int positiveId, DialogInterface.OnClickListener listener, boolean cancelable) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, context.getString(messageId));
        show(builder().setTitle(titleId).setMessage(messageId).setPositiveButton(positiveId, listener)
                .setNegativeButton(android.R.string.cancel, null).setCancelable(cancelable));
    }

    /**
     * A FIDO failure: the positive button ("upload log") runs uploadListener, OK runs okListener.
     */
    public void showFidoError(String title, String message, DialogInterface.OnClickListener uploadListener,
                              DialogInterface.OnClickListener okListener, DialogInterface.OnDismissListener dismissListener) {
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 2, title + ": " + message);
        AlertDialog.Builder builder = builder().setTitle(title).setMessage(message)
                .setPositiveButton(R.string.views_upload_log, uploadListener)
                .setNegativeButton(android.R.string.ok, okListener).setCancelable(false);
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        show(builder);
    }

    /**
     * A spinner dialog that cannot be cancelled; the caller shows it and later dismisses getDialog().
     */
    public Dialog showLoading(int titleId, int messageId) {
        ProgressBar progressBar = new ProgressBar(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        AlertDialog.Builder builder = builder().setView(progressBar).setCancelable(false);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        dialog = builder.create();
        return dialog;
    }

    /**
     * Asks for the verification code under title (also the input's hint) and message: OK hands the
     * typed text to onSuccess, Cancel calls onFailed(0, ""). The callers pass different kinds of
     * text last (a button label or a cancel label), so the buttons keep the system's OK and Cancel.
     */
    public void checkProtection(String text, String title, String message, String label, CheckVerificationCallback callback) {
        EditText input = new EditText(context);
        input.setId(R.id.views_protection_input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setText(text);
        input.setHint(title);
        show(builder().setTitle(title).setMessage(message).setView(wrap(input)).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onSuccess(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onFailed(0, "")));
    }

    /**
     * A dialog around the caller's input layout; both buttons report to the listener. Not shown here.
     */
    public Dialog createEditDialog(int titleId, View layout, DialogInterface.OnClickListener listener) {
        dialog = builder().setTitle(titleId).setView(layout).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        return dialog;
    }

    private View wrap(View view) {
        LinearLayout layout = new LinearLayout(context);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
