// Stand-in for the Fast Android Networking library's error type, handed to every listener's
// onError. errorDetail names the kind of failure:
//   "connectionError"         - the request could not be built or sent, or the connection failed
//   "responseFromServerError" - the server answered with a non-2xx status
//   "parseError"              - a 2xx body that is not the JSON type asked for
package com.androidnetworking.error;

/**
 * Lacks the library's getErrorCode and getErrorBody.
 */
public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorDetail;

    public ANError(String message, Throwable cause, String errorDetail) {
        super(message, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
