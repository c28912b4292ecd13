// Stands in for the maker's FIDO UAF SDK, which is not served: its exception, carrying an error code.
package com.miterio.exception;

public class CGException extends Exception {
    private final int errorCode;

    public CGException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "CGException(" + errorCode + "): " + getMessage();
    }
}
