package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug options from their system property.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
