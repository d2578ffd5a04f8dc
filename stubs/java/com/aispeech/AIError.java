// Stand-in for AISpeech's AIError: an error code and message from the speech service.
package com.aispeech;

public class AIError {

    private final int errId;
    private final String error;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }
}
