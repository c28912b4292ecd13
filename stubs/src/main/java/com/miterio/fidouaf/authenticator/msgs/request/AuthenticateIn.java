// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator.msgs.request;

import java.util.List;

public class AuthenticateIn {
    public String appID;
    public List<String> keyIDs;
    /** base64url of the final challenge parameters; this text is what gets signed. */
    public String finalChallenge;
    /** Transaction text to show, or null. */
    public String transaction;
}
