package app.liveness;

/**
 * The last error the SDK recorded.
 */
public class ErrorManager {
    private static volatile ErrorCode errorCode;

    public static void setErrorCode(ErrorCode code) {
        errorCode = code;
    }

    public static ErrorCode getErrorCode() {
        return errorCode;
    }
}
