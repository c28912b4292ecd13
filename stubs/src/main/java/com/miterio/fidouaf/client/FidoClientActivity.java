// Stands in for the maker's FIDO UAF SDK, which is not served: the caller handed to an authenticator.
package com.miterio.fidouaf.client;

import androidx.fragment.app.FragmentActivity;

/** The screen an authenticator works on: it shows its user verification over this activity. */
public class FidoClientActivity {
    private final FragmentActivity activity;

    public FidoClientActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentActivity getActivity() {
        return activity;
    }
}
