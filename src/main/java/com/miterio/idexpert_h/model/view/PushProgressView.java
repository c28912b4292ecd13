package com.miterio.idexpert_h.model.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.PushData;

/**
 * The request area of the push screens: the request (title, detail text and a countdown), the
 * answer given, the last record, or the no-request state with the enable-push button.
 */
public class PushProgressView extends LinearLayout {

    /**
     * Called once the answer has been shown.
     */
    public interface CheckHandler {
        void done();
    }

    private final View point;
    private final TextView titleText;
    private final TextView messageText;
    private final ProgressBar progressBar;
    private final TextView countdownText;
    private final TextView statusText;
    private final TextView fingerTipText;
    private final ProgressBar loading;
    private final Button enablePushButton;

    public PushProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_push_progress, this, true);
        point = findViewById(R.id.push_progress_point);
        titleText = findViewById(R.id.push_progress_title);
        messageText = findViewById(R.id.push_progress_message);
        progressBar = findViewById(R.id.push_progress_bar);
        countdownText = findViewById(R.id.push_progress_countdown);
        statusText = findViewById(R.id.push_progress_status);
        fingerTipText = findViewById(R.id.push_progress_finger_tip);
        loading = findViewById(R.id.push_progress_loading);
        enablePushButton = findViewById(R.id.push_progress_enable_button);
    }

    /**
     * Shows a request with its countdown of seconds; in fingerprint mode a tip asks for the finger.
     */
    public void start(String title, String message, long seconds, boolean fingerprintMode) {
        reset();
        setTitle(title);
        setMessage(message);
        setMax(seconds);
        setProgress(seconds);
        if (fingerprintMode) {
            setFingerTip(getContext().getString(R.string.views_finger_hint));
        }
    }

    /**
     * Clears every part: no request, no answer, no spinner, no button.
     */
    public void reset() {
        titleText.setText("");
        messageText.setText("");
        statusText.setText("");
        statusText.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        countdownText.setVisibility(GONE);
        loading.setVisibility(GONE);
        enablePushButton.setVisibility(GONE);
        cleanFingerTip();
    }

    /**
     * Shows or hides the answer (status) line.
     */
    public void recordStatus(boolean show) {
        statusText.setVisibility(show && statusText.length() > 0 ? VISIBLE : GONE);
    }

    public void showLoading(Boolean show) {
        loading.setVisibility(show ? VISIBLE : GONE);
    }

    public void showNoPush() {
        reset();
        setTitle(getContext().getString(R.string.views_no_push_title));
        setMessage(getContext().getString(R.string.views_no_push_message));
    }

    /**
     * A handled request: its title, detail text (all of it for a list) and its answer.
     */
    public void showRecord(PushData record, Boolean isList) {
        reset();
        setTitle(record.getTitle(getContext()));
        setMessage(record.getLocalize(getContext(), isList));
        showStatus(record.getStatus());
    }

    /**
     * Shows the answer given and stops the countdown.
     */
    public void showCheck(String status) {
        progressBar.setVisibility(GONE);
        countdownText.setVisibility(GONE);
        loading.setVisibility(GONE);
        cleanFingerTip();
        showStatus(status);
    }

    public void setStatus(String status, CheckHandler handler) {
        showCheck(status);
        handler.done();
    }

    private void showStatus(String status) {
        statusText.setText(statusText(status));
        statusText.setVisibility(VISIBLE);
    }

    private String statusText(String status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case "confirm":
                return getContext().getString(R.string.views_status_confirm);
            case "cancel":
                return getContext().getString(R.string.views_status_cancel);
            case "timeout":
                return getContext().getString(R.string.views_status_timeout);
            case "not arrived":
                return getContext().getString(R.string.views_status_not_arrived);
            default:
                return status;
        }
    }

    /**
     * Seconds left of the countdown.
     */
    public void setProgress(long seconds) {
        progressBar.setProgress((int) seconds);
        progressBar.setVisibility(VISIBLE);
        countdownText.setText(getContext().getString(R.string.views_countdown, seconds));
        countdownText.setVisibility(VISIBLE);
    }

    public void setMax(long seconds) {
        progressBar.setMax((int) seconds);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setFingerTip(String tip) {
        fingerTipText.setText(tip);
        fingerTipText.setVisibility(VISIBLE);
    }

    public void cleanFingerTip() {
        fingerTipText.setText("");
        fingerTipText.setVisibility(GONE);
    }

    public void setEnabledPushButton(int textId, OnClickListener listener) {
        enablePushButton.setText(textId);
        enablePushButton.setOnClickListener(listener);
        enablePushButton.setVisibility(VISIBLE);
    }

    public void hideEnablePushButton() {
        enablePushButton.setVisibility(GONE);
    }

    /**
     * Hides the dot above the title (QR requests have no push to point at).
     */
    public void hiddenPoint() {
        point.setVisibility(GONE);
    }
}
