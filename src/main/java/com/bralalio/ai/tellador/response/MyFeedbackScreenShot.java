package com.bralalio.ai.tellador.response;

import java.io.Serializable;

/**
 * A screenshot attached to a feedback; path is its image URL.
 */
public class MyFeedbackScreenShot implements Serializable {

    private String path;

    public String getPath() {
        return path;
    }
}
