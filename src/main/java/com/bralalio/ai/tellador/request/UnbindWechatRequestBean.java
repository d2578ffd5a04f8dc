/*
 * Request type that adds no fields to its empty parent.
 */
package com.bralalio.ai.tellador.request;

public class UnbindWechatRequestBean extends BaseRequestBean {
}
