/*
 * Parses krb5.conf into a map from slash-joined keys to value lists and caches the result in one
 * static instance shared by all callers. getInstance reads the file again only when the property
 * names another path. The libdefaults and KDC lookups read from that map.
 */
package com.ibm.security.krb5;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads krb5.conf: the file of the system property java.security.krb5.conf,
 * else /etc/krb5.conf.
 */
public class Config
{
    private static Config instance;

    private final String path;

    // values by "section/relation" or "realms/REALM/relation"
    private final Map<String, List<String>> values = new HashMap<String, List<String>>();

    private Config(String path) throws IOException
    {
        this.path = path;
        // Relations that come before any [section] line get an empty section, so their keys begin
        // with "/".
        String section = "";
        String realm = null;
        for (String line : Files.readAllLines(Paths.get(path),
                StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            // A bracketed line starts a new section and also closes any open block.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                realm = null;
            } else if (line.startsWith("}")) {
                realm = null;
            } else if (line.contains("=")) {
                int eq = line.indexOf('=');
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // A "NAME = {" line opens a block, and relations up to the next "}" get NAME
                // between the section and the relation. For example, "kdc = h1:750" inside "R = {"
                // under [realms] is stored under "realms/R/kdc".
                if (value.equals("{")) {
                    realm = name;
                    continue;
                }
                String key = section + "/"
                        + (realm == null ? "" : realm + "/") + name;
                // A repeated relation is appended to its list, so values keep file order and
                // getDefault returns the first one.
                if (!values.containsKey(key))
                    values.put(key, new ArrayList<String>());
                values.get(key).add(value);
            }
        }
    }

    /**
     * Returns the configuration, read anew when the file named by the
     * property has changed.
     */
    public static synchronized Config getInstance() throws KrbException
    {
        String path = System.getProperty("java.security.krb5.conf",
                "/etc/krb5.conf");
        // The cached instance is reused while the property names the same path. If reading fails,
        // the exception is thrown and the earlier instance is kept, so the next call tries the
        // read again.
        if (instance == null || !instance.path.equals(path)) {
            try {
                instance = new Config(path);
            } catch (IOException e) {
                KrbException ke = new KrbException("Cannot read " + path, true);
                ke.initCause(e);
                throw ke;
            }
        }
        return instance;
    }

    /**
     * Returns the first value of a [libdefaults] relation, or null.
     */
    public String getDefault(String name)
    {
        List<String> list = values.get("libdefaults/" + name);
        return list == null ? null : list.get(0);
    }

    public String getDefaultRealm()
    {
        return getDefault("default_realm");
    }

    /**
     * Returns the kdc entries of a realm, each host or host:port.
     */
    public List<String> getKDCs(String realm)
    {
        // Returns the stored list itself, or an empty list when the realm has no kdc relation.
        List<String> list = values.get("realms/" + realm + "/kdc");
        return list == null ? Collections.<String> emptyList() : list;
    }
}
