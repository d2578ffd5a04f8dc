package com.bralalio.ai.tellador.response;

/**
 * The transcription message a push points at: the fields of PushMessageBean (id, ossUri,
 * translateText) under the name the reply and its callback use.
 */
public class PushTransMessageBean extends PushMessageBean {
}
