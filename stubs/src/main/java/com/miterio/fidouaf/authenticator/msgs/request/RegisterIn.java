// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator.msgs.request;

public class RegisterIn {
    public String appID;
    public String username;
    /** base64url of the final challenge parameters, or null. */
    public String finalChallenge;
}
