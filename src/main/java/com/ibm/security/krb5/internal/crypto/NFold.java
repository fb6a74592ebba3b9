package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated,
 * each repetition rotated 13 bits further to the right, to the least
 * common multiple of the input and output lengths, and the blocks of the
 * output length are added with one's-complement addition.
 */
public class NFold
{
    private final byte[] input;

    public NFold(String input)
    {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input)
    {
        this.input = input.clone();
    }

    /**
     * Folds the input to nbytes bytes; an empty input folds to zeros.
     */
    public byte[] fold(int nbytes)
    {
        byte[] out = new byte[nbytes];
        int inLen = input.length;
        if (inLen == 0)
            return out;
        int inBits = inLen * 8;
        int total = inLen / gcd(inLen, nbytes) * nbytes;

        // sums of each output byte over all blocks
        int[] sums = new int[nbytes];
        for (int copy = 0; copy < total / inLen; copy++) {
            int rotation = (13 * copy) % inBits;
            for (int bit = 0; bit < inBits; bit++) {
                int from = (bit - rotation + inBits) % inBits;
                if ((input[from / 8] & (0x80 >>> (from % 8))) != 0) {
                    int at = (copy * inLen + bit / 8) % nbytes;
                    sums[at] += 0x80 >>> (bit % 8);
                }
            }
        }

        // carry from the last byte to the first, and around the end
        int carry = 0;
        do {
            for (int i = nbytes - 1; i >= 0; i--) {
                sums[i] += carry;
                carry = sums[i] >>> 8;
                sums[i] &= 0xff;
            }
        } while (carry != 0);

        for (int i = 0; i < nbytes; i++)
            out[i] = (byte) sums[i];
        return out;
    }

    private static int gcd(int a, int b)
    {
        return b == 0 ? a : gcd(b, a % b);
    }
}
