package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug options from their system property.
 */
public class GetDebugOptionsAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.krb5.Krb5Debug");
	}
}
