/*
 * Kerberos exception that carries a numeric return code, a localized or literal message, a class
 * name taken from a string table, and optionally the KRBError the KDC sent. Public constructors
 * fill these from PropertyResource, a caller's I18NResource or literal text. Protected variants
 * delegate to them and then replace the class name when one is given. Equality and hashing use
 * only the return code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception
{
    private static final long serialVersionUID = 2128533996461728859L;

    private int returnCode;
    private String message;
    private KRBError krbError = null;
    private String className;
    private static final String strings[];

    /**
     * Subclass hooks: the delegated constructor sets a default class name, which is replaced only
     * when className is non-null.
     */
    protected KrbException(String className, int errorCode)
    {
        this(errorCode);
        if(className != null)
            this.className = className;
    }

    protected KrbException(String className, String key, Object args[])
    {
        this(key, args);
        if(className != null)
            this.className = className;
    }

    protected KrbException(String className, int errorCode, String key, Object args[])
    {
        this(errorCode, key, args);
        if(className != null)
            this.className = className;
    }

    protected KrbException(String className, String text, boolean literal)
    {
        this(text, literal);
        if(className != null)
            this.className = className;
    }

    /**
     * A null key leaves message null; null args look the key up unformatted instead of formatting
     * it.
     */
    public KrbException(String key, Object args[])
    {
        className = strings[5];
        if(key != null)
        {
            PropertyResource propertyresource = PropertyResource.getExceptionInstance();
            if(args != null)
                message = propertyresource.getFormattedString(key, args);
            else
                message = propertyresource.getString(key);
        }
    }

    public KrbException(int errorCode)
    {
        className = strings[0];
        returnCode = errorCode;
        message = errorMessage(errorCode);
    }

    /**
     * Keeps the KDC's KRBError so callers such as the AS retry logic can read its PA-DATA through
     * getError.
     */
    public KrbException(int errorCode, KRBError error)
    {
        className = strings[6];
        returnCode = errorCode;
        message = errorMessage(errorCode);
        krbError = error;
    }

    public KrbException(int errorCode, String key, Object args[])
    {
        this(key, args);
        returnCode = errorCode;
    }

    /**
     * When literal is true the text becomes the message as is; otherwise it is used as a key into
     * the exception resources.
     */
    public KrbException(int errorCode, String text, boolean literal)
    {
        className = strings[2];
        if(literal)
            message = text;
        else
            message = PropertyResource.getExceptionInstance().getString(text);
        returnCode = errorCode;
    }

    public KrbException(String text, boolean literal)
    {
        className = strings[1];
        if(literal)
            message = text;
        else
            message = PropertyResource.getExceptionInstance().getString(text);
    }

    /**
     * A message is set only when both the key and the resource are non-null; otherwise it stays
     * null.
     */
    public KrbException(String key, Object args[], I18NResource i18nresource)
    {
        className = strings[4];
        if(key != null && i18nresource != null)
            if(args != null)
                message = i18nresource.getFormattedString(key, args);
            else
                message = i18nresource.getString(key);
    }

    public KrbException(int errorCode, String key, Object args[], I18NResource i18nresource)
    {
        this(key, args, i18nresource);
        returnCode = errorCode;
    }

    /**
     * Appends the detail after the code's message with one space, e.g. "msg" and "detail" give
     * "msg detail"; a null message is appended by StringBuffer as the text "null".
     */
    protected KrbException(String className, int errorCode, String detail)
    {
        this(errorCode);
        if(className != null)
            this.className = className;
        StringBuffer buffer = new StringBuffer();
        buffer.append(message);
        buffer.append(" ");
        buffer.append(detail);
        message = buffer.toString();
        returnCode = errorCode;
    }

    /**
     * Only the cause and class name are set, so returnCode stays 0 and getMessage returns null
     * rather than the cause's message.
     */
    public KrbException(Throwable throwable)
    {
        super(throwable);
        className = strings[3];
    }

    public int returnCode()
    {
        return returnCode;
    }

    /**
     * Recomputed from the code, so it can differ from getMessage when the message came from a
     * resource key or literal text.
     */
    public String returnCodeMessage()
    {
        return errorMessage(returnCode);
    }

    /**
     * Returns null when Krb5 has no message key for the code.
     */
    public static String errorMessage(int errorCode)
    {
        PropertyResource propertyresource = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(errorCode);
        if(key != null)
            return propertyresource.getString(key);
        else
            return null;
    }

    /**
     * Chooses one of two general-resource patterns, depending on whether a message is present.
     */
    public String toString()
    {
        PropertyResource propertyresource = PropertyResource.getGeneralInstance();
        if(message != null)
            return propertyresource.getFormattedString(strings[7], new Object[] {
                className, new Integer(returnCode), message
            });
        else
            return propertyresource.getFormattedString(strings[8], new Object[] {
                className, new Integer(returnCode)
            });
    }

    public String getMessage()
    {
        return message;
    }

    public KRBError getError()
    {
        return krbError;
    }

    /**
     * Message and class name are left out, matching equals; for code 24 and no KRBError the result
     * is 37*17+24 = 653.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + returnCode;
        if(krbError != null)
            result = 37 * result + krbError.hashCode();
        return result;
    }

    /**
     * Two exceptions with the same code are equal when both KRBErrors are null or the two are
     * equal, whatever their messages.
     */
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof KrbException))
            return false;
        KrbException krbexception = (KrbException)obj;
        if(returnCode != krbexception.returnCode)
            return false;
        if(krbError == null)
            return krbexception.krbError == null;
        else
            return krbError.equals(krbexception.krbError);
    }

    /**
     * Builds the class-name and pattern table with the same position-modulo-5 XOR transform as the
     * builder, using its own key cycle.
     */
    static 
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
