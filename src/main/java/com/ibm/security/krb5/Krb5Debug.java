/*
 * Prints Kerberos debug traces by category. A static bit set of enabled categories is filled once,
 * at class load, from an option string read through a privileged action, and every instance shares
 * it. Each instance adds its own prefix and prints plain messages, hex dumps or exceptions only
 * when the category is on. If printing fails, the catch blocks clear all flags, which silences
 * later output, and then rebuild the description string.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	/**
	 * ALL and OFF are control values, not output categories: the out methods return early for
	 * both, and ALL set in the flags turns every other category on.
	 */
	public static final int ALL = 1;

	public static final int OFF = 2;

	public static final int CCACHE = 3;

	public static final int AS = 4;

	public static final int CONFIG = 5;

	public static final int EXCEPTION = 6;

	public static final int CRYPTO = 7;

	public static final int KTAB = 8;

	public static final int KDC = 9;

	public static final int RCACHE = 10;

	public static final int TGS = 11;

	public static final int TOOL = 12;

	public static final int UTIL = 13;

	/**
	 * LAST is the highest category, and isValidFlag uses it as the upper bound. flagCount is 14 so
	 * that index 13 fits, and flagLabels has one entry per index so a category number can select
	 * its label directly.
	 */
	public static final int LAST = 13;

	private static final int flagCount = 14;

	/**
	 * Static and shared by all instances; failure paths and OFF/ALL handling replace the whole
	 * BitSet rather than clearing it bit by bit.
	 */
	private static BitSet flags;

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private String prefix;

	/**
	 * Returned by toString and rebuilt only by updateDescription; set and unset change the flags
	 * without rebuilding it.
	 */
	private static String description;

	private static String debugProperty;

	private static String usage;

	/**
	 * Lookup table read by fixed index throughout the class; reordering entries changes which text
	 * each index yields.
	 */
	private static final String[] strings;
	private static final String[] flagLabels;

	// Decodes the message strings, then reads and applies the debug options.
	static {
		// Both tables must be built before parseConfig and updateDescription run, since both index
		// into them.
		strings = new String[] {
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")) };
		flags = new BitSet(flagCount);
		flagLabels = new String[] {
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")) };
		usage = decodeString(xorChars(""));
		// If reading or parsing the option fails, only the KDC category is left enabled and the
		// stored option is dropped.
		try {
			debugProperty = AccessController
					.doPrivileged(new GetDebugOptionsAction());
			parseConfig();
			updateDescription();
		} catch (Exception e) {
			System.err.println(decodeString(xorChars(""))
					+ e.toString());
			flags.set(KDC);
			debugProperty = null;
		}
	}

	public Krb5Debug() {
		this(null);
	}

	/**
	 * A null prefix becomes the empty string, so every instance holds a non-null prefix.
	 */
	public Krb5Debug(String prefix) {
		if (prefix != null)
			this.prefix = prefix;
		else
			this.prefix = "";
	}

	/**
	 * The line is label, prefix, space, thread name, space, message, and the thread name is left
	 * out when the prefix already contains it. With prefix "" and thread "main",
	 * "".indexOf("main") is -1, so "main" is printed; with prefix "main conn" it is omitted.
	 */
	public void out(int sysFlag, String message) {
		String threadName = Thread.currentThread().getName();
		if (sysFlag == ALL || sysFlag == OFF)
			return;
		try {
			if (!on(sysFlag))
				return;
			String nl = null;
			if (prefix != null)
				nl = flagLabels[sysFlag] + prefix + " "
						+ (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message;
			else
				nl = flagLabels[sysFlag] + " " + (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + message;
			System.out.println(nl);
			System.out.flush();
		} catch (Exception e) {
			System.out.println(strings[4] + e.toString());
			flags = new BitSet(flagCount);
			updateDescription();
		}
	}

	/**
	 * A null array prints a fixed text from the table instead of a dump; otherwise
	 * HexDumpEncoder.encodeBuffer renders the bytes and the line is built like a text message.
	 */
	public void out(int sysFlag, byte[] bytes) {
		String threadName = Thread.currentThread().getName();
		if (sysFlag == ALL || sysFlag == OFF)
			return;
		try {
			if (!on(sysFlag))
				return;
			if (bytes == null) {
				String nl = null;
				if (prefix != null)
					nl = flagLabels[sysFlag] + prefix + strings[1];
				else
					nl = flagLabels[sysFlag] + strings[0];
				System.out.println(nl);
			} else {
				String hexDump = hexEncoder.encodeBuffer(bytes);
				String nl = null;
				if (prefix != null)
					nl = flagLabels[sysFlag] + prefix + " "
							+ (prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;
				else
					nl = flagLabels[sysFlag] + " " + (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + hexDump;
				System.out.println(nl);
			}
			System.out.flush();
		} catch (Throwable e) {
			flags = new BitSet(flagCount);
			updateDescription();
		}
	}

	/**
	 * Passes the bytes to out(int, byte[]).
	 */
	void outBytes(int sysFlag, byte[] bytes, String nl) {
		out(sysFlag, bytes);
	}

	/**
	 * Checks bit ALL and bits 3 to 13 but not OFF, so the OFF bit that parseConfig sets for a
	 * missing option still reads as off.
	 */
	public static boolean on() {
		return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE)
				|| flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO)
				|| flags.get(AS) || flags.get(TGS) || flags.get(KTAB)
				|| flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
	}

	/**
	 * A category counts as on if its own bit or the ALL bit is set.
	 */
	public static boolean on(int sysFlag) {
		return flags.get(sysFlag) || flags.get(ALL);
	}

	/**
	 * OFF clears every category, and numbers outside ALL..LAST are ignored.
	 */
	public synchronized void set(int sysFlag) {
		if (sysFlag == OFF)
			flags = new BitSet(flagCount);
		else if (isValidFlag(sysFlag))
			flags.set(sysFlag);
	}

	private boolean isValidFlag(int sysFlag) {
		return sysFlag >= ALL && sysFlag <= LAST;
	}

	/**
	 * OFF is ignored, while ALL clears every category, not just the ALL bit.
	 */
	public void unset(int sysFlag) {
		if (sysFlag == OFF)
			return;
		if (sysFlag == ALL)
			flags = new BitSet(flagCount);
		else if (isValidFlag(sysFlag))
			flags.clear(sysFlag);
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Starts from a fixed header. ALL and the all-off case each add a single text; otherwise one
	 * text is added per enabled category in a fixed order, and a trailing space, if any, becomes
	 * "]".
	 */
	private static synchronized void updateDescription() {
		String nl = strings[30];
		if (flags.get(ALL))
			nl = nl + strings[27];
		else if (!on())
			nl = nl + strings[36];
		else {
			if (flags.get(KDC))
				nl = nl + strings[29];
			if (flags.get(CONFIG))
				nl = nl + strings[31];
			if (flags.get(EXCEPTION))
				nl = nl + strings[38];
			if (flags.get(CCACHE))
				nl = nl + strings[35];
			if (flags.get(AS))
				nl = nl + strings[28];
			if (flags.get(TGS))
				nl = nl + strings[26];
			if (flags.get(CRYPTO))
				nl = nl + strings[33];
			if (flags.get(KTAB))
				nl = nl + strings[37];
			if (flags.get(RCACHE))
				nl = nl + strings[34];
			if (flags.get(UTIL))
				nl = nl + strings[25];
			if (flags.get(TOOL))
				nl = nl + strings[32];
			int i = nl.length();
			if (nl.charAt(i - 1) == ' ')
				nl = nl.substring(0, i - 1) + "]";
			else
				nl = nl + "";
		}
		description = nl;
	}

	/**
	 * Prints only the exception's toString. The EXCEPTION category always prints, even when its
	 * flag is off.
	 */
	public void out(int sysFlag, Exception e) {
		if (e == null)
			return;
		try {
			if (sysFlag == EXCEPTION || on(sysFlag)) {
				System.out.println(e.toString());
				System.out.flush();
			}
		} catch (Exception exception) {
			System.out.println(strings[2] + exception.toString());
			flags = new BitSet(flagCount);
			updateDescription();
		}
	}

	/**
	 * The header goes to System.out, but printStackTrace writes the trace to System.err, so the
	 * two can interleave with other output.
	 */
	public void exception(int sysFlag, Exception e) {
		if (e == null)
			return;
		try {
			if (sysFlag == EXCEPTION || on(sysFlag)) {
				String nl = null;
				if (prefix != null)
					nl = flagLabels[sysFlag] + prefix;
				else
					nl = flagLabels[sysFlag];
				System.out.println(nl);
				e.printStackTrace();
				System.out.flush();
			}
		} catch (Exception exception) {
			System.out.println(strings[3] + exception.toString());
			flags = new BitSet(flagCount);
			updateDescription();
		}
	}

	/**
	 * No option sets only OFF. Tokens are split on the delimiters in strings[12] and compared
	 * without regard to case. One token clears everything and returns at once, skipping the KDC
	 * default. Another sets ALL and ignores the remaining tokens. Some categories accept two
	 * spellings, unknown tokens are skipped, and four tokens print usage and end the process with
	 * status 0.
	 */
	private static void parseConfig() {
		if (debugProperty == null) {
			flags.set(OFF);
			return;
		}
		StringTokenizer st = new StringTokenizer(debugProperty, strings[12]);
		do {
			if (!st.hasMoreTokens())
				break;
			String name = st.nextToken();
			if (name.equalsIgnoreCase(strings[13])) {
				flags = new BitSet(flagCount);
				return;
			}
			if (name.equalsIgnoreCase(strings[21])) {
				flags.set(ALL);
				break;
			}
			if (name.equalsIgnoreCase(strings[11]))
				flags.set(KDC);
			else if (name.equalsIgnoreCase(strings[7]))
				flags.set(CCACHE);
			else if (name.equalsIgnoreCase(strings[9]))
				flags.set(AS);
			else if (name.equalsIgnoreCase(strings[10]))
				flags.set(TGS);
			else if (name.equalsIgnoreCase(strings[22]))
				flags.set(CRYPTO);
			else if (name.equalsIgnoreCase(strings[19])
					|| name.equalsIgnoreCase(strings[20]))
				flags.set(CONFIG);
			else if (name.equalsIgnoreCase(strings[24]))
				flags.set(KTAB);
			else if (name.equalsIgnoreCase(strings[16])
					|| name.equalsIgnoreCase(strings[23]))
				flags.set(EXCEPTION);
			else if (name.equalsIgnoreCase(strings[8]))
				flags.set(RCACHE);
			else if (name.equalsIgnoreCase(strings[5]))
				flags.set(UTIL);
			else if (name.equalsIgnoreCase(strings[18])
					|| name.equalsIgnoreCase(strings[17]))
				flags.set(TOOL);
			else if (name.equalsIgnoreCase(strings[15])
					|| name.equalsIgnoreCase(strings[14])
					|| name.equalsIgnoreCase("")
					|| name.equalsIgnoreCase(strings[6])) {
				System.out.println(usage);
				System.out.flush();
				System.exit(0);
			}
		} while (true);
		// An option made only of unknown tokens, for example, leaves the set empty and so enables
		// KDC.
		if (flags.isEmpty())
			flags.set(KDC);
	}

	/**
	 * toCharArray gives a fresh array. An empty array is returned as is, a single character is
	 * XORed with 0x63, and longer input comes back unchanged.
	 */
	private static char[] xorChars(String str) {
		char[] strChars = str.toCharArray();
		if (strChars.length < 2)
			if (strChars.length == 0)
				return strChars;
			else
				strChars[0] ^= 0x63;

		return strChars;
	}

	/**
	 * XORs each character with one of five keys chosen by position modulo 5. Position 7, for
	 * example, gives 7 % 5 = 2 and key 0x72. The array is changed in place, and the interned
	 * result lets equal texts share one instance.
	 */
	private static String decodeString(char[] strChars) {
		for (int i = 0; i < strChars.length; i++)
			if (i % 5 == 0)
				strChars[i] = (char) (strChars[i] ^ 0x14);
			else if (i % 5 == 1)
				strChars[i] = (char) (strChars[i] ^ 0x58);
			else if (i % 5 == 2)
				strChars[i] = (char) (strChars[i] ^ 0x72);
			else if (i % 5 == 3)
				strChars[i] = (char) (strChars[i] ^ 0x4b);
			else
				strChars[i] = (char) (strChars[i] ^ 0x63);

		return (new String(strChars)).intern();
	}
}
