/*
 * Empty parent type for request bodies, with no fields of its own.
 */
package com.bralalio.ai.tellador.request;

public class BaseRequestBean {

    public BaseRequestBean() {
    }
}
