// Stand-in for the OpenTok Android SDK's OpentokError: the error passed to the session,
// publisher and subscriber listeners, with its numeric error code.
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        ConnectionFailed(1006),
        SessionDisconnected(1010),
        SessionIllegalState(1015),
        SessionStateFailed(1020),
        SessionConnectionTimeout(1021),
        ConnectionDropped(1022),
        PublisherUnableToPublish(1500),
        SubscriberWebRTCError(1600),
        SessionInternalError(2000),
        SessionUnexpectedGetSessionInfoResponse(2001);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;

    public OpentokError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
