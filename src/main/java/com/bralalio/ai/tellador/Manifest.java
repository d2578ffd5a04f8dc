/*
 * Exposes one fully qualified permission name as a compile-time string constant.
 */
package com.bralalio.ai.tellador;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String JPUSH_MESSAGE = "com.bralalio.ai.tellador.permission.JPUSH_MESSAGE";
    }
}
