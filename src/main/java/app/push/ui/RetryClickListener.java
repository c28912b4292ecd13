/*
 * Click handler for the biometric lockout dialog: starts user verification again, but only while a
 * verification exists and its push has not timed out.
 */
package app.push.ui;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final PushSIFragment fragment;

    RetryClickListener(PushSIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        if (fragment.pushVerification != null && !fragment.pushVerification.getPush().isTimeout()) {
            fragment.startUserVerification();
        }
    }
}
