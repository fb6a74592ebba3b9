package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * Enumerated categories users can use for debugging
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;

    private final int bitSize = 12;

    private BitSet options = new BitSet(this.bitSize);

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static String debugProperty = null;

    private static String debugTarget = null;

    // Prefixes of the output lines, indexed by category
    private static final String[] categoryNames = {decodeString(decodeChars("")), // 0
            decodeString(decodeChars("")), // 1
            decodeString(decodeChars("")), // 2
            decodeString(decodeChars("")), // 3
            decodeString(decodeChars("")), // 4
            decodeString(decodeChars("")), // 5
            decodeString(decodeChars("")), // 6
            decodeString(decodeChars("")), // 7
            decodeString(decodeChars("")), // 8
            decodeString(decodeChars("")), // 9
            decodeString(decodeChars("")), // 10
            decodeString(decodeChars("")) }; // 11
    private static final String[] encodedStrings = {decodeString(decodeChars("")), // 0
            decodeString(decodeChars("")), // 1
            decodeString(decodeChars("")), // 2
            decodeString(decodeChars("")), // 3
            decodeString(decodeChars("")), // 4
            decodeString(decodeChars("")), // 5
            decodeString(decodeChars("")), // 6
            decodeString(decodeChars("")), // 7
            decodeString(decodeChars("")), // 8
            decodeString(decodeChars("")), // 9
            decodeString(decodeChars("")), // 10
            decodeString(decodeChars("")), // 11
            decodeString(decodeChars("")), // 12
            decodeString(decodeChars("")), // 13
            decodeString(decodeChars("")), // 14
            decodeString(decodeChars("")), // 15
            decodeString(decodeChars("")), // 16
            decodeString(decodeChars("")), // 17
            decodeString(decodeChars("")), // 18
            decodeString(decodeChars("")), // 19
            decodeString(decodeChars("")), // 20
            decodeString(decodeChars("")), // 21
            decodeString(decodeChars("")), // 22
            decodeString(decodeChars("")), // 23
            decodeString(decodeChars("")), // 24
            decodeString(decodeChars("")), // 25
            decodeString(decodeChars("")), // 26
            decodeString(decodeChars("")), // 27
            decodeString(decodeChars("")), // 28
            decodeString(decodeChars("")), // 29
            decodeString(decodeChars("")), // 30
            decodeString(decodeChars("")), // 31
            decodeString(decodeChars("")), // 32
            decodeString(decodeChars("")), // 33
            decodeString(decodeChars("")), // 34
            decodeString(decodeChars("")), // 35
            decodeString(decodeChars("")), // 36
            decodeString(decodeChars("")), // 37
            decodeString(decodeChars("")) }; // 38

    static {
        try {
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(decodeString(decodeChars("")) + e.toString());

            debugProperty = null;
        }

        debugTarget = decodeString(decodeChars(""));

        if (decodeString(decodeChars("")).equalsIgnoreCase(debugProperty)) {
            System.out.println(decodeString(decodeChars("")) + getPackageVersion(decodeString(decodeChars(""))));
        }
    }

    /**
     * Creates an instance of Debug.  The initial set of options
     * is taken from the debug property.  If the property is not set,
     * the application category is enabled, else the property is parsed
     * for valid keywords to build the BitSet.
     */
    public Debug() {
        try {
            this.parseOptions();
        } catch (Exception e) {
            System.out.println(encodedStrings[1] + e.toString());

            options = new BitSet(this.bitSize);
        }
    }

    /**
     * Creates an instance of Debug.  The initial set of options
     * is taken from the call.  If the value passed is null, then
     * the BitSet is generated from the debug property.  If the property
     * was not set, then the BitSet is set with option set to
     * category_application.  Finally, if the property does exist, the
     * BitSet is returned with the options corresponding to each valid
     * value in the property.  If invalid values exist in the property,
     * they are ignored.
     *
     * @param givenOptions - A bitSet containing the initial options
     */
    public Debug(BitSet givenOptions) {
        try {
            if (givenOptions != null) {
                options = givenOptions;
            } else {
                this.parseOptions();
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[36] + e.toString());

            new BitSet(this.bitSize);
        }
    }

    /**
     * This method will dump its parameters to STDOUT.
     *
     * @param type - The category
     * @param msg - The String to output to STDOUT.
     */
    public void out(int type, String msg) {
        String mythread = Thread.currentThread().getName();

        try {
            // ALL and OFF are not message categories
            if ((type == OPTS_ALL) || (type == OPTS_OFF)) {
                return;
            }

            // Make sure it's turned on
            if (this.on(type)) {
                //Don't print "thread" parameter if thread name was already logged
                System.out.println(categoryNames[type] + " " + ((msg.indexOf(mythread) >= 0) ? ("") : (mythread)) + " "
                                   + msg);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[38] + e.toString());

            options = new BitSet(this.bitSize);
        }
    }

    /**
     * Method logs a Byte[] to stdout, with a description of the type
     * of token/message.
     *
     * @param type  The category
     * @param b - The byte[] to output to STDOUT
     *
     */
    public void out(int type, byte b[]) {
        String mythread = Thread.currentThread().getName();

        // ALL and OFF are not message categories
        if ((type == OPTS_ALL) || (type == OPTS_OFF)) {
            return;
        }

        try {
            // Make sure it's turned on
            if (this.on(type)) {
                if (b != null) {
                    String msg = hexEncoder.encodeBuffer(b);
                    System.out.println(categoryNames[type] + " " + mythread + " " + msg);
                    System.out.flush();
                } else {
                    System.out.println(categoryNames[type] + encodedStrings[0]);
                    System.out.flush();
                }
            }
        } catch (Throwable theThrowable) {
            options = new BitSet(this.bitSize);
        }
    }

    void logBytes(int customType, byte bytes[], String s) {
        this.out(customType, bytes);
    }

    /**
     * Returns true if at least one of the following is true:
     * 1.  one or more of the options is set to "ALL"
     * 2.  one or more option is set other than "OFF"
     * <p>
     * Used by code not requiring high performance to determine
     * if encoding of the message is required.
     * 
     * @return boolean Returns true if at least one option is set
     *
     */
    public boolean on() {
        return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT)
                || options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
                || options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL)
                || options.get(OPTS_CAT_QOP));
    }

    /**
     * Returns true if the option or "ALL" is contained in the
     * current option set.
     * 
     * @return boolean Returns true when the option or ALL is set
     *
     */
    public boolean on(int option) {

        return (options.get(option) || options.get(OPTS_ALL)); // test if associated bit is set
    }

    /**
     * Used by code to dynamically turn on specific options.  Note, passing
     * in "off" will reset all bits to zero
     * 
     * @param option - The catetogory to turn on
     *
     */
    public void set(int option) {

        if (option == OPTS_OFF) {
            options = new BitSet(this.bitSize);
        } else {
            options.set(option);
        }
    }

    /**
     * Used by code to dynamically turn off specific options.  Note, passing
     * in "all" will reset all bits to zero, passing in "off" does nothing
     * 
     * @param option - The catetogory to turn off
     * 
     */
    public void unset(int option) {
        if (option == OPTS_OFF) {
            return;
        }

        if (option == OPTS_ALL) {
            options = new BitSet(this.bitSize);
        } else {
            options.clear(option);
        }

    }

    /**
     * Returns the class name followed by the enabled options.
     */
    @Override
    public String toString() {
        String str = this.getClass().getName() + "";

        if (options.get(OPTS_ALL)) { // ALL
            PropertyResource rb = PropertyResource.getGeneralInstance();
            str += rb.getString(encodedStrings[25]) + "";
        } else {
            if (!this.on()) // OFF
            {
                PropertyResource rb = PropertyResource.getGeneralInstance();
                str += rb.getString(encodedStrings[26]) + "";
            } else {
                if (options.get(OPTS_CAT_APPLICATION)) {
                    str += encodedStrings[32];
                }

                if (options.get(OPTS_CAT_CONTEXT)) {
                    str += encodedStrings[27];
                }

                if (options.get(OPTS_CAT_CREDENTIAL)) {
                    str += encodedStrings[28];
                }

                if (options.get(OPTS_CAT_MARSHAL)) {
                    str += encodedStrings[29];
                }

                if (options.get(OPTS_CAT_MIC)) {
                    str += encodedStrings[31];
                }

                if (options.get(OPTS_CAT_PROVIDER)) {
                    str += encodedStrings[33];
                }

                if (options.get(OPTS_CAT_WRAP)) {
                    str += encodedStrings[34];
                }

                if (options.get(OPTS_CAT_UNMARSHAL)) {
                    str += encodedStrings[35];
                }

                if (options.get(OPTS_CAT_QOP)) {
                    str += encodedStrings[30];
                }
            }
        }
        return str += "";
    }

    /**
     * Method invoked at object initialization to translate the
     * content of the system property to a bitset for subsequent
     * use
     *
     */
    private void parseOptions() {
        /*
         * The property is enumerated token by token.
         *
         */

        if (debugProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer st = new StringTokenizer(debugProperty, encodedStrings[17]);
        String tok = null;

        while (st.hasMoreTokens()) {
            tok = st.nextToken();

            /**
             * Evaluate each token and set the associated bit in the bitset
             */

            if (tok.equalsIgnoreCase(encodedStrings[11])) {
                // reset options to empty bit set
                options = new BitSet(this.bitSize);
                return;
            }

            if (tok.equalsIgnoreCase(encodedStrings[3])) {
                // enable all categories
                options.set(OPTS_ALL);
                return;
            }

            if (tok.equalsIgnoreCase(encodedStrings[5])
                || tok.equalsIgnoreCase(encodedStrings[19])) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (tok.equalsIgnoreCase(encodedStrings[12])
                       || tok.equalsIgnoreCase(encodedStrings[6])) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (tok.equalsIgnoreCase(encodedStrings[24])) {
                options.set(OPTS_CAT_WRAP);
            } else if (tok.equalsIgnoreCase(encodedStrings[8])) {
                options.set(OPTS_CAT_MIC);
            } else if (tok.equalsIgnoreCase(encodedStrings[15])
                       || tok.equalsIgnoreCase(encodedStrings[18])) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (tok.equalsIgnoreCase(encodedStrings[4])
                       || tok.equalsIgnoreCase(encodedStrings[20])) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (tok.equalsIgnoreCase(encodedStrings[2])
                       || tok.equalsIgnoreCase(encodedStrings[21])
                       || tok.equalsIgnoreCase(encodedStrings[23])
                       || tok.equalsIgnoreCase(encodedStrings[10])) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (tok.equalsIgnoreCase(encodedStrings[14])
                       || tok.equalsIgnoreCase(encodedStrings[22])
                       || tok.equalsIgnoreCase(encodedStrings[16])
                       || tok.equalsIgnoreCase(encodedStrings[7])) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (tok.equalsIgnoreCase(encodedStrings[13])) {
                options.set(OPTS_CAT_QOP);
            } else if (tok.equalsIgnoreCase(encodedStrings[9])) {
                System.out.println(debugTarget);
                System.out.flush();

                System.exit(1);
            }
        } // end while

        // If for some reason the bitset is empty, set the default
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    /**
     * This method is called to determine the version of the package.
     *
     * @param name The fully qualified name of a class in the package
     *
     */
    private static String getPackageVersion(String name) {
        String dotVersion = encodedStrings[37];
        try {
            String version = Class.forName(name).getPackage().getImplementationVersion();
            int startIndex = version.indexOf("");
            dotVersion = version.substring(startIndex + 1);

            return dotVersion;
        } catch (Exception e) {
            return dotVersion;
        }
    }

    // Decodes the obfuscated string constants (first step)
    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        int key1 = 21;

        char ac[] = c;

        if (ac.length < 2) {
            if (ac.length == 0) {
                return c;
            }
            ac[0] = (char) (ac[0] ^ key1);
        }
        return c;
    }

    // Decodes the obfuscated string constants (second step)
    private static String decodeString(char c[]) {
        int i = 0;
        char ac[] = c;
        int k = ac.length;
        if (k <= 1) {
            if (k == 0) {
                return new String(ac).intern();
            }
        }

        while (i < ac.length) {
            int j;
            switch (i % 5) {
            case 0:
                j = 80;
                break;
            case 1:
                j = 48;
                break;
            case 2:
                j = 91;
                break;
            case 3:
                j = 93;
                break;
            default:
                j = 21;
            }
            ac[i] ^= j;
            i++;
        }

        return new String(ac).intern();
    }
}
