// Stands in for the maker's FIDO UAF SDK, which is not served: its status codes.
package com.miterio.fidouaf.client;

/**
 * Status codes of an authenticator's answers. The values up to 0x11 are the public FIDO UAF ASM
 * status codes; the last three are this SDK's own.
 */
public enum ErrorCode {
    NO_ERROR(0x00),
    ERROR(0x01),
    USER_CANCELLED(0x03),
    KEY_DISAPPEARED_PERMANENTLY(0x09),
    USER_NOT_RESPONSIVE(0x0e),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(0x0f),
    USER_LOCKOUT(0x10),
    USER_NOT_ENROLLED(0x11),
    USER_ENROLLED_ALREADY(0x20),
    INVALID_PARAMETER(0x21),
    CRYPTO_ERROR(0x22);

    public final short id;

    ErrorCode(int id) {
        this.id = (short) id;
    }
}
