package com.bralalio.ai.tellador.response;

/**
 * Envelope of every backend reply: code 200 means success, msg is the server's text otherwise.
 */
public class BaseResponseBean {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
