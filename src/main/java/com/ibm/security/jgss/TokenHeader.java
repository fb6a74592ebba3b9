package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Provides encoding and decoding for GSS token header.
 */
public class TokenHeader
{
    private static final byte ZERO_BYTE = 0x00;
    private static final byte APPLICATION_TAG = 0x60;
    private Oid mechanism = null;
    private byte[] mechToken = null;
    private int mechTokenLen = 0;
    private int encodedLength = 0;
    private Debug debug = new Debug();

    /**
     * Constructs a TokenHeader from byte array.
     * 
     * @param tokenHeader
     *            the token header to decode.
     * @throws GSSException
     */
    public TokenHeader(byte[] tokenHeader) throws GSSException
    {
        if (tokenHeader == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[2]);
        parse(new ByteArrayInputStream(tokenHeader), false);
    }

    /**
     * Constructs a TokenHeader from byte array.
     * 
     * @param tokenHeader
     *            the token header to decode.
     * @param readMechToken
     *            if true: read all of token. Otherwise, read only token header.
     * @throws GSSException
     */
    public TokenHeader(byte[] tokenHeader, boolean readMechToken)
            throws GSSException
    {
        if (tokenHeader == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[1]);
        parse(new ByteArrayInputStream(tokenHeader), readMechToken);
    }

    /**
     * Constructs a TokenHeader from InputStream.
     * 
     * @param inStream
     *            input stream containing token.
     * @throws GSSException
     */
    public TokenHeader(InputStream inStream) throws GSSException
    {
        parse(inStream, false);
    }

    /**
     * Constructs a TokenHeader from InputStream.
     * 
     * @param inStream
     *            input stream containing token.
     * @param readMechToken
     *            if true: read all of token. Otherwise, read only token header.
     * @throws GSSException
     */
    public TokenHeader(InputStream inStream, boolean readMechToken)
            throws GSSException
    {
        parse(inStream, readMechToken);
    }

    /**
     * Decodes token.
     * 
     * @param inStream
     *            input stream containing token.
     * @throws GSSException
     */
    private void parse(InputStream inStream, boolean isMechTokenIncluded)
            throws GSSException
    {
        try {
            readHeader(inStream);
            if (isMechTokenIncluded)
                readMechToken(inStream);
        } catch (GSSException gsse) {
            throw gsse;
        }
    }

    /**
     * Constructs TokenHeader from mechanism and token buffer.
     * 
     * @param mechanism
     *            mechanism of token.
     * @param mechToken
     *            mechanism token to include in token.
     * @throws GSSException
     */
    public TokenHeader(Oid mechanism, byte[] mechToken) throws GSSException
    {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    /**
     * Encode in ASN.1 form to an output stream.
     * 
     * @param out
     *            output stream to which to write the ASN.1 encoded value.
     * @throws GSSException
     */
    public void asn1Encode(OutputStream out) throws GSSException
    {
        try {
            if (out == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[18]);
        } catch (Exception e) {
            throw e;
        }

        byte[] result = asn1Encode();
        if (result != null) {
            try {
                encodedLength = result.length;
                out.write(result);
                out.flush();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, messages[17], new String[] { e.toString() });
            }
        }
    }

    /**
     * Encode in ASN.1 form and return byte array.
     * 
     * @return the array with ASN.1 encoding of token header.
     * @throws GSSException
     */
    public byte[] asn1Encode() throws GSSException
    {
        byte[] headerAsn1Encoding = null;
        byte[] mechOid;

        try {
            if (mechanism == null)
                throw new GSSException(GSSException.FAILURE, 0,
                        messages[15]);
        } catch (Exception e) {
            throw e;
        }

        try {
            if (mechToken == null)
                throw new GSSException(GSSException.FAILURE, 0,
                        messages[14]);
        } catch (Exception e) {
            throw e;
        }

        try {
            mechOid = mechanism.getDER();
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[13]);
            debug.out(Debug.OPTS_CAT_MARSHAL, mechOid);
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[11]);
            debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);

            // Construct concatenation of mechanism OID encoding and mechToken.
            byte[] fullInnerToken = new byte[mechToken.length + mechOid.length];
            System.arraycopy(mechOid, 0, fullInnerToken, 0, mechOid.length);
            System.arraycopy(mechToken, 0, fullInnerToken, mechOid.length,
                    mechToken.length);

            // Compute ASN.1 DER tag and length, then append concatenation of
            // OID and token.
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.createTag((byte) 64,
                    true, (byte) 0), fullInnerToken);
            headerAsn1Encoding = out.toByteArray();
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[16]);
            debug.out(Debug.OPTS_CAT_MARSHAL, headerAsn1Encoding);

            encodedLength = headerAsn1Encoding.length;
            return headerAsn1Encoding;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[12], new String[] { e.toString() });
            return null;
        }
    }

    /**
     * Gets mechanism of token.
     * 
     * @return the mechanism identified in the token
     */
    public Oid getMechanism()
    {
        return mechanism;
    }

    /**
     * Returns the length of the mechanism token.
     * 
     * @return length of the included mechanism token.
     */
    public int getMechTokenLen()
    {
        return mechTokenLen;
    }

    /**
     * Gets mechanism token.
     * 
     * @return the mechanism token from the token.
     */
    public byte[] getMechToken()
    {
        return mechToken;
    }

    /**
     * Computes token length for ASN.1 encoding
     * 
     * @param mech
     *            mechanism of token.
     * @param tokenDataLen
     *            length of token data.
     */

    static int computeTokenLength(Oid mech, int tokenDataLen)
            throws GSSException
    {
        int tokenLen = mech.getDER().length + tokenDataLen;

        return tokenLen + derLengthSize(tokenLen) + 1;
    }

    /**
     * Computes length of the length field for DER encoding.
     * 
     * @param length
     *            size of field to compute DER encoding of length for.
     * @return length of the DER length field.
     */
    private static int derLengthSize(int length)
    {
        if (length < 128)
            return 1;
        else if (length < 256)
            return 2;
        else if (length < 65536)
            return 3;
        else if (length < 16777216)
            return 4;
        else
            return 5;
    }

    /**
     * Attempts to read in header.
     * 
     * @param inStream
     *            input stream containing token.
     * @throws GSSException
     */
    private void readHeader(InputStream inStream) throws GSSException
    {
        try {
            // Check for invalid or null input stream.
            if (inStream == null)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[9]);

            // Obtain first byte from token
            byte b = (byte) inStream.read();

            // First byte must be 0x60 indicating APPLICATION tag.
            if (b != APPLICATION_TAG)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[10], new String[] { Byte.toString(b) });

            // Read in length field.
            int length = readDerLength(inStream);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + length);

            // Read DER-encoded OID.
            byte[] mechOid = (new DerValue(inStream)).toByteArray();
            mechanism = new Oid(mechOid);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + mechanism);

            // Work out mechToken length.
            if (length < mechOid.length)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            mechTokenLen = length - mechOid.length;
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8] + mechTokenLen);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[7], new String[] { e.toString() });
        }
    }

    /**
     * Reads in mechanism token buffer from stream.
     * 
     * @param inStream
     *            input stream containing mechanism token.
     * @throws GSSException
     */
    private void readMechToken(InputStream inStream) throws GSSException
    {
        int bytesRead = -1;

        mechToken = new byte[0];
        try {
            int chunkLen = Math.min(mechTokenLen, 4096);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkLen);
            byte[] chunk = new byte[chunkLen];
            int total = 0;
            int n = 0;
            while (total < mechTokenLen) {
                n = inStream.read(chunk, 0,
                        Math.min(chunk.length, mechTokenLen - total));
                if (n <= 0)
                    break;
                buffer.write(chunk, 0, n);
                total += n;
            }
            bytesRead = (n < 0 && total == 0) ? -1 : total;
            mechToken = buffer.toByteArray();
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[20], new String[] { e.toString() });
        }

        try {
            if (bytesRead != mechTokenLen)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[19], new Integer[] {
                                new Integer(mechTokenLen),
                                new Integer(bytesRead) });
        } catch (Exception e) {
            throw e;
        }

        debug.out(Debug.OPTS_CAT_MARSHAL, messages[21]);
        debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);
    }

    /**
     * Reads DER encoded length from the input stream.
     * 
     * @param inStream
     *            input stream containing length field.
     * @return the length in the DER-encoded stream.
     */

    private int readDerLength(InputStream inStream) throws GSSException
    {
        try {
            return readLengthValue(inStream.read(), inStream);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[0], new String[] { ex.toString() });
            return -1; // never get here
        }
    }

    /**
     * Helper method for reading DER-encoded length from the input stream.
     * 
     * @param lengthByte
     *            first byte of the DER-encoded length field.
     * @param inStream
     *            input stream containing length field.
     * @return length of the DER-encoded stream, or -1 for an indefinite length.
     */

    private int readLengthValue(int lengthByte, InputStream inStream)
            throws GSSException
    {
        int value = -1;
        int b = lengthByte;

        if ((b & 0x080) == 0) {
            value = b;
        } else if (((b = b & 0x07f) != 0)) {
            // Long form: at most four length bytes may follow.
            if ((b < 0) || (b > 4))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[4], new Integer[] { new Integer(b) });

            try {
                value = 0;

                while (b > 0) {
                    value <<= 8;
                    value += (inStream.read() & 0x0ff);
                    b--;
                }
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[3], new String[] { e.toString() });
            }
        }

        return (value);
    }

    /**
     * Obtains the length of the encoded token header.
     * 
     * @return length of encoded token header.
     */
    public int getEncodedLength()
    {
        return encodedLength;
    }

    /*
     * Messages passed to I18NException and to the debug output. They are
     * stored in encoded form and decoded when the class is loaded.
     */
    private static final String messages[];

    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 8;
                    break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            messages[n] = new String(chars).intern();
        }
    }
}
