// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator.msgs.request;

import java.util.List;

/** A request to an authenticator; args is RegisterIn, AuthenticateIn or a list of DeregisterIn. */
public class AsmRequest<T> {
    /** "Register", "Authenticate" or "Deregister". */
    public String requestType;
    /** "major.minor", e.g. "1.0". */
    public String asmVersion;
    public int authenticatorIndex;
    public T args;
    public List<Object> exts;
}
