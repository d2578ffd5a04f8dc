/*
 * Has no fields or methods, so instances differ only by their type.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshBleUnCollectedBean {
}
