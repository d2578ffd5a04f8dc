package com.bralalio.ai.tellador;

import java.io.IOException;

import standin.trans.TransStandIn;

/**
 * Test support: one transcription stand-in for every test of the JVM, since XFFileTransEngine reads the setting
 * xf.file.url once, when it loads.
 */
public final class TransStandInOnce {
    public static final TransStandIn SERVICE = start();

    /** Started, with finished files handed to the backend stand-in as the real service's callback does. */
    public static void toBackend() {
        TransStandIn.onFileDone = SERVICE == null ? null : BackendStandIn.SERVER::transcribed;
    }

    private static TransStandIn start() {
        try {
            TransStandIn s = TransStandIn.start(0);
            System.setProperty("xf.file.url", s.fileUrl());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
