/*
 * An Asn1Exception is a KrbException that pairs the caller's result code with one fixed message.
 * That message is decoded once when the class loads.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;
    /**
     * Shared by every instance of the class.
     */
    private static final String message = decode("");

    // XOR each character with a 5-byte repeating key
    private static String decode(String tmp) {
	char[] buffer = tmp.toCharArray();
	for (int k = 0; k < buffer.length; k++) {
	    int key;
	    // The key repeats with period five. For example, k = 8 gives 8 % 5 = 3, which uses key 98.
	    switch (k % 5) {
		case 0:
		    key = 89;
		    break;
		case 1:
		    key = 29;
		    break;
		case 2:
		    key = 57;
		    break;
		case 3:
		    key = 98;
		    break;
		default:
		    key = 94;
	    }
	    buffer[k] = (char) (buffer[k] ^ key);
	}
	return new String(buffer).intern();
    }

    /**
     * The result code is passed to KrbException unchanged.
     */
    public Asn1Exception(int result) {
	super(message, result);
    }
}
