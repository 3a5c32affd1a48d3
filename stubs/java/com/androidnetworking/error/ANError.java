// Stand-in for the Fast Android Networking library's error type, handed to every listener's
// onError. errorDetail names the kind of failure:
//   "connectionError"         - the request could not be built or sent, or the connection failed
//   "responseFromServerError" - the server answered with a non-2xx status (errorCode, errorBody set)
//   "parseError"              - a 2xx body that is not the JSON type asked for (errorCode, errorBody set)
package com.androidnetworking.error;

public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    public ANError(String message, Throwable cause, String errorDetail, int errorCode, String errorBody) {
        super(message, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /** HTTP status of the answer, or 0 when no answer was received. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Body of the answer, or null when no answer was received. */
    public String getErrorBody() {
        return errorBody;
    }
}
