/*
 * Static helpers that look up a message in the exception bundle and throw it inside a
 * GSSException, IllegalArgumentException, IllegalStateException or UnsupportedOperationException.
 * None of them returns normally. Each one-key form passes null arguments to the fuller form.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is the exception bundle's message for a key.
 */
public class I18NException
{
    /**
     * With null args the text is the bundle's plain string; otherwise MessageFormat fills it in. A
     * key the bundle lacks comes back as the text itself.
     */
    private static String text(String key, Object[] args)
    {
        PropertyResource pr = PropertyResource.getExceptionInstance();
        return args == null ? pr.getString(key) : pr.getFormattedString(key,
                args);
    }

    public static void throwGSSException(int major, int minor, String key)
            throws GSSException
    {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key,
            Object[] args) throws GSSException
    {
        throw new GSSException(major, minor, text(key, args));
    }

    public static void throwIllegalArgumentException(String key)
    {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args)
    {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwIllegalStateException(String key)
    {
        throwIllegalStateException(key, null);
    }

    public static void throwIllegalStateException(String key, Object[] args)
    {
        throw new IllegalStateException(text(key, args));
    }

    public static void throwUnsupportedOperationException(String key)
    {
        throw new UnsupportedOperationException(text(key, null));
    }
}
