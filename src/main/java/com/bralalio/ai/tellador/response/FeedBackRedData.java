/*
 * Payload with a single isRed flag, false unless set.
 */
package com.bralalio.ai.tellador.response;

public class FeedBackRedData {

    private boolean isRed;

    public boolean isRed() {
        return isRed;
    }

    public void setRed(boolean red) {
        isRed = red;
    }
}
