/*
 * Checked throwable that carries one of the integer error codes declared below. The constructor
 * builds its message from describeError before it stores the code, so a code outside -1 through 8
 * makes construction itself throw IllegalArgumentException.
 */
package com.solrivia.service.social;

public final class ReactionException extends Throwable {

    public ReactionException(int errorCode) {
        // describeError runs before the field is assigned, so an unknown code fails here and no
        // instance is created.
        super(describeError(errorCode));
        this.errorCode =  errorCode;
    }

    public final static int ERROR_UNKNOWN = -1;
    public final static int ERROR_NONE = 0;
    public final static int ERROR_NO_CONNECTION = 1;
    public final static int ERROR_INVALID_ARGUMENT = 2;
    public final static int ERROR_SERVICE_DISABLED = 3;
    public final static int ERROR_LOCATION_SERVICE_IS_DISABLED = 4;
    public final static int ERROR_LOCATION_IS_NOT_AVAILABLE = 5;
    public final static int ERROR_USER_AGE_IS_NOT_AVAILABLE = 6;
    public final static int ERROR_USER_IS_TOO_YOUNG = 7;
    public final static int ERROR_MALFORMED_RESPONSE = 8;

    /**
     * Public and final so catch blocks can forward the raw code, for example into another error
     * broadcast.
     */
    public final int errorCode;

    /**
     * Maps each code from -1 through 8 to a fixed message. Any other value, such as 9, throws
     * IllegalArgumentException instead of using ERROR_UNKNOWN's text.
     */
    public static String describeError(int reason) {
        switch (reason) {
            case ERROR_UNKNOWN: return "Unknown error.";
            case ERROR_NONE: return "No error.";
            case ERROR_NO_CONNECTION: return  "No connection.";
            case ERROR_INVALID_ARGUMENT: return "Invalid argument.";
            case ERROR_SERVICE_DISABLED: return "Service is disabled";
            case ERROR_LOCATION_SERVICE_IS_DISABLED: return "Location service is disabled.";
            case ERROR_LOCATION_IS_NOT_AVAILABLE: return "Location is not available";
            case ERROR_USER_AGE_IS_NOT_AVAILABLE: return "User age is not available.";
            case ERROR_USER_IS_TOO_YOUNG: return  "User is too young.";
            case ERROR_MALFORMED_RESPONSE: return "Error no response from server.";
            default: throw new IllegalArgumentException("Unknown error code: " + reason);
        }
    }
}
