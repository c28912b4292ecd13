/*
 * Defines how callers query and drive one authenticator: support check, key and record lookup by
 * app id and account, policy matching, registration, authentication, deregistration and a full
 * reset. register and authenticate report through an AsmCallback instead of returning a value.
 */
package app.fido.asm;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import java.util.ArrayList;
import java.util.List;

public interface AuthenticatorApi {
    /**
     * Not implemented by the abstract base, so each concrete authenticator decides it.
     */
    boolean isSupported();

    void deleteKey(String appId, String userAccount);

    ArrayList<String> getStoredKeyIds(String appId);

    String getKeyId(String appId, String userAccount);

    boolean isRegistered(String appId, String userAccount);

    /**
     * Throws CGException, as loadStore does, since both use persisted storage.
     */
    void reset() throws CGException;

    Authenticator getAuthenticator();

    AvailableAuthenticator getAvailableAuthenticator();

    ArrayList<RegisteredAuthenticator> getRegisteredAuthenticators(Policy policy, String caller);

    RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userAccount);

    void loadStore() throws CGException;

    void register(AsmRequest request, FidoClientActivity callerActivity, AsmCallback callback);

    void processDeregistration(AsmRequest request);

    boolean hasPreferredAuthenticator(Policy policy, String caller);

    void authenticate(AsmRequest request, FidoClientActivity callerActivity, AsmCallback callback);

    boolean hasStoredKey(String appId, List<String> desiredKeyIds);
}
