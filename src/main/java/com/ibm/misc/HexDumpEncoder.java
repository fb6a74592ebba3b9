/*
 * Builds a hex dump in a StringBuilder, one line per 16 bytes. Each line has a four-digit hex
 * offset, the byte columns and the printable text. encode gives the same result as encodeBuffer,
 * and an empty array yields an empty string.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: the offset, up to 16 bytes a line in hex,
 * then their printable characters.
 */
public class HexDumpEncoder
{
    public String encodeBuffer(byte[] buf)
    {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += 16) {
            int end = Math.min(offset + 16, buf.length);
            sb.append(String.format("%04X: ", offset));
            // Runs to a full 16 columns, so a short last line gets three spaces for each missing
            // byte and its text still lines up. For example, 20 bytes give a second line at offset
            // 0010 with 4 bytes and 12 blank columns.
            for (int i = offset; i < offset + 16; i++) {
                sb.append(i < end ? String.format("%02X ", buf[i] & 0xff)
                        : "   ");
                if (i == offset + 7)
                    sb.append(' ');
            }
            sb.append(' ');
            for (int i = offset; i < end; i++) {
                char c = (char) (buf[i] & 0xff);
                sb.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    public String encode(byte[] buf)
    {
        return encodeBuffer(buf);
    }
}
