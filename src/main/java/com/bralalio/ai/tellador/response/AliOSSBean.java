package com.bralalio.ai.tellador.response;

/**
 * Reply of oss/assumRole; only the envelope is read.
 */
public class AliOSSBean extends BaseResponseBean {
}
