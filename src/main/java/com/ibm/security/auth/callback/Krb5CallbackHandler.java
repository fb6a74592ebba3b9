package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Basic implementation that reads callback responses from the CLI.
 */

public class Krb5CallbackHandler implements CallbackHandler {
	
	private static final String[] messageKeys;
	
	static {
		messageKeys = new String[4];
		messageKeys[0] = decode("");
		messageKeys[1] = decode("");
		messageKeys[2] = decode("");
		messageKeys[3] = decode("");
	}

	/**
	 * Reverses the XOR encoding applied to the resource keys.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Reads one line of standard input without reading past it, so the
	 * lines after it stay for the next callback.
	 */
	private static String readLine() throws IOException {
		char[] line = Password.readPassword(System.in);
		return line == null ? null : new String(line);
	}
	
	/**
	 * Creates an instance of <code>Krb5CallbackHandler</code>.
	 */
	public Krb5CallbackHandler() {
	}

	/**
	 * Obtains the requested authentication information from the user via
	 * the CLI.
	 * <p> 
	 * @param callbacks The array of callbacks to process. Supported callback types are 
	 * NameCallback, PasswordCallback, TextInputCallback, and TextOutputCallback.
	 * @throws java.io.IOException if an I/O error occurs.
	 * <br>
	 * @throws javax.security.auth.callback.UnsupportedCallbackException
	 * if the <code>Callback</code> is not an instance of NameCallback,
	 * PasswordCallback, TextInputCallback, or TextOutputCallback.
	 * <br>
	 * @see javax.security.auth.callback.Callback
	 */
	public void handle(Callback[] callbacks)
    throws java.io.IOException,
	javax.security.auth.callback.UnsupportedCallbackException {

		if (callbacks == null) return;

		// initialize parameters
		NameCallback nc = null;
		PasswordCallback pc = null;
		TextInputCallback tic = null;
		PropertyResource pr = PropertyResource.getGeneralInstance();

		// iterate over the list of callbacks to handle
		for (int i = 0; i < callbacks.length; i++) {

		    if (callbacks[i] instanceof NameCallback) {

			nc = (NameCallback)callbacks[i];

		    } else if (callbacks[i] instanceof PasswordCallback) {

			pc = (PasswordCallback)callbacks[i];

		    } else if (callbacks[i] instanceof TextInputCallback) {   
			                                                                 
		    	tic = (TextInputCallback)callbacks[i];
		    	
		    } else if (callbacks[i] instanceof TextOutputCallback) {

		    	TextOutputCallback toc = (TextOutputCallback)callbacks[i];

		    	// send the text output
		    	String message = null;
		    	switch (toc.getMessageType()) {
		    	case TextOutputCallback.INFORMATION:
		    		message = pr.getString(messageKeys[0]);
		    		break;
		    	case TextOutputCallback.WARNING:
		    		message = pr.getString(messageKeys[2]);
		    		break;
		    	case TextOutputCallback.ERROR:
		    		message = pr.getString(messageKeys[3]);
		    		break;
		    	default:
		    		message = pr.getString(messageKeys[1]);
		    		break;
		    	}
		    	System.out.println(message + " " + toc.getMessage() + "\n");
		    	System.out.flush();
		    }
		    else
				throw new UnsupportedCallbackException(callbacks[i]);
		}

		// get user's name
		if (nc != null) {
		    System.err.print(nc.getPrompt());
		    System.err.flush();
		    nc.setName(readLine());
		}
	
		// get the user's passwd
		if (pc != null) {
		    System.err.print(pc.getPrompt());
		    System.err.flush();
		    char[] password = Password.readPassword(System.in);
		    if (password != null) pc.setPassword(password);
		}
		
		// get the user's input
		if (tic != null) {
		    System.err.print(tic.getPrompt());
		    System.err.flush();
		    tic.setText(readLine());
		}
	}
}
