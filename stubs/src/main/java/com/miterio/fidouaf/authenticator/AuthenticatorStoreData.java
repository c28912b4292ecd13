// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator;

/** One registration kept by an authenticator: which key serves which user of which app id. */
public class AuthenticatorStoreData {
    public String appId;
    public String userAccount;
    public String keyId;
    /** Epoch milliseconds. */
    public long registeredTime;
    /** Epoch milliseconds of the last authentication, 0 before the first. */
    public long lastUsed;
}
