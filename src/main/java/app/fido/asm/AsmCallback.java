package app.fido.asm;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;

/** Receives an authenticator's answer, an error answer included. */
public interface AsmCallback {
    void onResponse(AsmResponse response);
}
