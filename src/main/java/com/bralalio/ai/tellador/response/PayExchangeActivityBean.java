package com.bralalio.ai.tellador.response;

/**
 * The exchange config's activity block; no field of it is read.
 */
public class PayExchangeActivityBean {
}
