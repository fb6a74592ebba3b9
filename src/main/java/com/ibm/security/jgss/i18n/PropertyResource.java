package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages from a properties bundle of this package: one bundle for the
 * texts of exceptions, one for the general texts.
 */
public class PropertyResource implements I18NResource
{
    private static final PropertyResource exceptionInstance = new PropertyResource(
            "com.ibm.security.jgss.i18n.exceptions");
    private static final PropertyResource generalInstance = new PropertyResource(
            "com.ibm.security.jgss.i18n.general");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName)
    {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static PropertyResource getExceptionInstance()
    {
        return exceptionInstance;
    }

    public static PropertyResource getGeneralInstance()
    {
        return generalInstance;
    }

    /**
     * Returns the bundle's text for the key, or the key itself where the
     * bundle has none.
     */
    public String getString(String key)
    {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    public String getFormattedString(String key, Object[] args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
