package com.ibm.security.jgss;

/**
 * GSS settings read from system properties.
 */
public class GSSUtil {
    /**
     * Returns true when SPNEGO works in the way Microsoft peers expect.
     */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.msinterop");
    }
}
