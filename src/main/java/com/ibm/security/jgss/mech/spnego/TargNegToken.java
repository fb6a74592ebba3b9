/*
 * Holds the fields of a SPNEGO target negotiation token (negotiation state, supported mechanism,
 * response token and mechListMIC) and converts them to and from a DER SEQUENCE of context-tagged
 * fields [0] to [3]. A token comes either from the field constructor or from parse() reading a
 * DerInputStream, and encode() writes back only the fields that are non-null.
 * GSSUtil.useMSInterop() changes both directions for field [3]: parse() skips it, and encode() may
 * copy the response token into it. Debug and toString() text comes from a static table built when
 * the class loads.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {

	/**
	 * A null value means the field is absent, so encode() leaves tag [0] out.
	 */
	private Integer negState;
	public static final int ACCEPT_COMPLETED = 0;
	public static final int ACCEPT_INCOMPLETE = 1;
	public static final int REJECT = 2;

	private static Debug debug = new Debug();
	/**
	 * Read once when each instance is created, so later changes to the debug setting do not affect
	 * an existing token.
	 */
	private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private Oid supportedMech;
	private byte[] responseToken;
	private byte[] mechListMIC;

	/**
	 * The arrays are cloned, so later changes to the caller's buffers do not alter this token. Any
	 * null argument stays null and is left out of encode().
	 */
	public TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken, byte[] mechListMIC) {
		this.negState = negResult;
		this.supportedMech = supportedMech;
		if (responseToken != null) this.responseToken = responseToken.clone();
		if (mechListMIC != null) this.mechListMIC = mechListMIC.clone();
	}		
	
	public TargNegToken(DerInputStream tokenIS) throws IOException, GSSException {
		parse(tokenIS);
	}

	private void parse(DerInputStream tokenIS) throws IOException, GSSException {
		DerValue[] targDerVal = tokenIS.getSequence(3);
		// An empty sequence leaves every field null.
		if (targDerVal.length > 0) {
            for (int i = 0; i < targDerVal.length; i++) {
                      // The low five bits of the tag give the context number. For example, 0xA2 &
                      // 0x1f is 2, which selects responseToken. If a tag repeats, the later value
                      // overwrites the earlier one.
                      switch (targDerVal[i].getTag() & 0x1f) {
                            case 0:
                                  negState = new Integer(targDerVal[i].getData().getEnumerated().intValue());
                                  break;
                            case 1:
                                  // Converts the DER object identifier to an org.ietf.jgss Oid
                                  // through its dotted-string form.
                                  supportedMech = new Oid(targDerVal[i].getData().getOID().toString());
                                  break;
                            case 2:
                                  responseToken = targDerVal[i].getData().getOctetString();
                                  break;
                            case 3:
                                  // In interop mode, field [3] is skipped and mechListMIC stays
                                  // null.
                                  if (GSSUtil.useMSInterop()) {
                                	  // mechListMIC is ignored in MS interop mode
                                  } else {
	                                 try {
	                                       mechListMIC = targDerVal[i].getData().getOctetString();
	                                       if (debugEnabled) debug.out(Debug.OPTS_CAT_CONTEXT, strings[0] + hexDump(mechListMIC));
	                                  } catch (IOException e) {
	                                         throw e;
	                                  }
                                  }
                                  break;
                            default:
                              // Any context number above 3 rejects the whole token.
                              throw new IOException(strings[1]);
                      }
              }
		}			
	}

	/**
	 * Fields are added in tag order [0] to [3]. Each one is wrapped in a constructed context tag,
	 * such as 0xA0 around the ENUMERATED value.
	 */
	public byte[] encode() throws IOException {
		ArrayList derVals = new ArrayList();
		
		if (negState != null) {
			DerOutputStream negState = new DerOutputStream();
			negState.putEnumerated(new BigInteger(this.negState.toString()));
			derVals.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,
					true, (byte) 0x00), negState.toByteArray()));
		}
		if (supportedMech != null) {
			DerOutputStream supportedMech = new DerOutputStream();
			supportedMech.putOID(new ObjectIdentifier(this.supportedMech.toString()));
			derVals.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,
					true, (byte) 0x01), supportedMech.toByteArray()));
		}
		if (responseToken != null) {
			DerOutputStream responseToken = new DerOutputStream();
			responseToken.putOctetString(this.responseToken);
			derVals.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,
					true, (byte) 0x02), responseToken.toByteArray()));
		}
		if (mechListMIC != null) {
			DerOutputStream mechListMIC = new DerOutputStream();
			mechListMIC.putOctetString(this.mechListMIC);
			derVals.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,
					true, (byte) 0x03), mechListMIC.toByteArray())); 
                  } else if (GSSUtil.useMSInterop()) {
                	  // in MS interop mode the response token is also sent as mechListMIC
                             if (responseToken != null) {
                            	 if (debugEnabled) debug.out(Debug.OPTS_CAT_CONTEXT, strings[8]);
                    			DerOutputStream mechListMIC = new DerOutputStream();
                    			mechListMIC.putOctetString(responseToken);
                    			derVals.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,
                    					true, (byte) 0x03), mechListMIC.toByteArray()));
                             }
		}
		
		// putSequence takes a DerValue array, so the raw list is copied into a typed array.
		DerValue[] targSeq = new DerValue[derVals.size()];
		derVals.toArray(targSeq);
		DerOutputStream targSeqDER = new DerOutputStream();
		targSeqDER.putSequence(targSeq);
		return targSeqDER.toByteArray();
	}

	public Integer getNegState() {
		return negState;
	}
	
	public Oid getSupportedMech() {
		return supportedMech;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getResponseToken() {
		return responseToken;
	}

	public byte[] getMechListMIC() {
		return mechListMIC;
	}

      @Override
      public String toString() {
    	  // strings[5] and strings[7] bracket the output. Only non-null fields appear, and byte
    	  // arrays are hex-dumped.
    	  StringBuffer token_sb = new StringBuffer();
		token_sb.append(strings[5]);
		if (negState != null) token_sb.append(strings[2] + negState.toString());
		if (supportedMech != null) token_sb.append(strings[6] + supportedMech.toString());
		if (responseToken != null) token_sb.append(strings[3] + hexDump(responseToken));
		if (mechListMIC != null) token_sb.append(strings[4] + hexDump(mechListMIC));
		token_sb.append(strings[7]);
		
		return token_sb.toString();

      }

      /**
       * One static encoder is shared by all instances.
       */
      private String hexDump(byte[] bytes) {
    	  return hexEncoder.encode(bytes).toString();
      }

		private static final String[] strings;

		static {
			// Built once when the class initialises. Index 1 is the parse error message, index 0
			// and index 8 are debug messages, and the remaining entries are toString labels.
			strings = new String[9];
			strings[0] = decode("");
			strings[1] = decode("");
			strings[2] = decode("");
			strings[3] = decode("");
			strings[4] = decode("");
			strings[5] = decode("");
			strings[6] = decode("");
			strings[7] = decode("");
			strings[8] = decode("");
		}

		// XOR each character with a 5-byte repeating key
		private static String decode(String tmp) {
			char[] buffer = tmp.toCharArray();
			for (int k = 0; k < buffer.length; k++) {
				int key;
				// The key index is k % 5, so the key sequence repeats every five characters. For
				// example, k = 7 gives 7 % 5 = 2, which uses key 97.
				switch (k % 5) {
					case 0:
						key = 74;
						break;
					case 1:
						key = 5;
						break;
					case 2:
						key = 97;
						break;
					case 3:
						key = 72;
						break;
					default:
						key = 43;
				}
				buffer[k] = (char) (buffer[k] ^ key);
			}
			return new String(buffer).intern();
		}
}
