// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator.msgs.response;

import java.util.List;

/** An authenticator's answer; statusCode is an ErrorCode id. */
public class AsmResponse<T> {
    public short statusCode;
    public T responseData;
    public List<Object> exts;
}
