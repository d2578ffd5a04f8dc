package com.bralalio.ai.tellador.util;

/**
 * The phone helpers under the name some screens call; all of them live in PhoneStatusUtils.
 */
public class PhoneUtils extends PhoneStatusUtils {
}
