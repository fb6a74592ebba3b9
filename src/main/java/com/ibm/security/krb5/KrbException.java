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

    protected KrbException(String s, int i)
    {
        this(i);
        if(s != null)
            className = s;
    }

    protected KrbException(String s, String s1, Object aobj[])
    {
        this(s1, aobj);
        if(s != null)
            className = s;
    }

    protected KrbException(String s, int i, String s1, Object aobj[])
    {
        this(i, s1, aobj);
        if(s != null)
            className = s;
    }

    protected KrbException(String s, String s1, boolean flag)
    {
        this(s1, flag);
        if(s != null)
            className = s;
    }

    public KrbException(String s, Object aobj[])
    {
        className = strings[5];
        if(s != null)
        {
            PropertyResource propertyresource = PropertyResource.getExceptionInstance();
            if(aobj != null)
                message = propertyresource.getFormattedString(s, aobj);
            else
                message = propertyresource.getString(s);
        }
    }

    public KrbException(int i)
    {
        className = strings[0];
        returnCode = i;
        message = errorMessage(i);
    }

    public KrbException(int i, KRBError krberror)
    {
        className = strings[6];
        returnCode = i;
        message = errorMessage(i);
        krbError = krberror;
    }

    public KrbException(int i, String s, Object aobj[])
    {
        this(s, aobj);
        returnCode = i;
    }

    public KrbException(int i, String s, boolean flag)
    {
        className = strings[2];
        if(flag)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
        returnCode = i;
    }

    public KrbException(String s, boolean flag)
    {
        className = strings[1];
        if(flag)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
    }

    public KrbException(String s, Object aobj[], I18NResource i18nresource)
    {
        className = strings[4];
        if(s != null && i18nresource != null)
            if(aobj != null)
                message = i18nresource.getFormattedString(s, aobj);
            else
                message = i18nresource.getString(s);
    }

    public KrbException(int i, String s, Object aobj[], I18NResource i18nresource)
    {
        this(s, aobj, i18nresource);
        returnCode = i;
    }

    protected KrbException(String s, int i, String s1)
    {
        this(i);
        if(s != null)
            className = s;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(message);
        stringbuffer.append(" ");
        stringbuffer.append(s1);
        message = stringbuffer.toString();
        returnCode = i;
    }

    public KrbException(Throwable throwable)
    {
        super(throwable);
        className = strings[3];
    }

    public int returnCode()
    {
        return returnCode;
    }

    public String returnCodeMessage()
    {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int i)
    {
        PropertyResource propertyresource = PropertyResource.getExceptionInstance();
        Integer integer = Integer.valueOf(i);
        String s = Krb5.getErrorMessageKey(integer.intValue());
        if(s != null)
            return propertyresource.getString(s);
        else
            return null;
    }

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

    public int hashCode()
    {
        int i = 17;
        i = 37 * i + returnCode;
        if(krbError != null)
            i = 37 * i + krbError.hashCode();
        return i;
    }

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
