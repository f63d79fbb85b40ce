/*
 * Converts bytes to Base64 text and back. encode packs each group of three bytes into four
 * characters through ALPHABET. decode maps each character back through DECODE, which the static
 * block fills from the same ALPHABET, so the two directions always agree.
 */
package se.brisatra.quizkampen.helpers.billing;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks). The app signs requests and
 * wraps its auth strings with it, and the billing data travels in it.
 */
public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Indexed by character code below 128. An entry of -1 marks a character outside the alphabet,
     * so decode can reject it with a single lookup.
     */
    private static final int[] DECODE = new int[128];

    static {
        for (int i = 0; i < DECODE.length; i++) {
            DECODE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE[ALPHABET[i]] = i;
        }
    }

    private Base64() {
    }

    public static String encode(byte[] source) {
        // Four characters per started group of three bytes. For example, 4 bytes give (4 + 2) / 3
        // = 2 groups, which is 8 characters.
        StringBuilder out = new StringBuilder(((source.length + 2) / 3) * 4);
        for (int i = 0; i < source.length; i += 3) {
            // The & 0xff turns a signed byte into 0..255 so the shifts don't carry the sign bit.
            // Missing bytes of the last group count as zero.
            int b0 = source[i] & 0xff;
            int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
            int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;
            out.append(ALPHABET[b0 >> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // A last group of one byte gets two '=' and a group of two bytes gets one. For
            // example, the single byte 0x4d yields "TQ==".
            out.append(i + 1 < source.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < source.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return out.toString();
    }

    /**
     * Whitespace is skipped; padding is optional at the end but nothing may follow it.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        // Holds the six-bit values of the kept characters, and n counts them. Whitespace and '='
        // take no slot.
        int[] values = new int[s.length()];
        int n = 0;
        boolean padded = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '=') {
                padded = true;
                continue;
            }
            // Any alphabet character after an '=' is rejected. So are characters of code 128 or
            // more, which would index past DECODE, and characters that are not in the alphabet.
            if (padded || c >= 128 || DECODE[c] < 0) {
                throw new Base64DecoderException("Bad Base64 input character at " + i + ": " + c);
            }
            values[n++] = DECODE[c];
        }
        // A lone leftover six-bit value cannot form a byte. Two or three leftovers give one or two
        // bytes.
        if (n % 4 == 1) {
            throw new Base64DecoderException("Base64 input has a dangling character");
        }
        // Counts whole bytes only. For example, "TQ" gives n = 2, and 2 * 3 / 4 = 1 byte.
        byte[] out = new byte[n * 3 / 4];
        int o = 0;
        for (int i = 0; i < n; i += 4) {
            int v0 = values[i];
            int v1 = values[i + 1];
            out[o++] = (byte) ((v0 << 2) | (v1 >> 4));
            if (i + 2 < n) {
                int v2 = values[i + 2];
                out[o++] = (byte) (((v1 & 0x0f) << 4) | (v2 >> 2));
                if (i + 3 < n) {
                    out[o++] = (byte) (((v2 & 0x03) << 6) | values[i + 3]);
                }
            }
        }
        return out;
    }
}
