package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Represents a base 64 char/byte conversion utility.
 */
public class Base64 implements Pool.Poolable {

    /** A pattern for valid base64 characters. */
    private static final Pattern VALID_BASE_64_CHARACTERS = Pattern.compile("[^a-z^A-Z^0-9^\\+^\\=^/]");

    /** Pattern for newlines. */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\n\r]+");

    private final java.util.Base64.Encoder encoder;

    private final java.util.Base64.Decoder decoder;

    /** Constructor. */
    public Base64() {
        // MIME style: 76 character lines ended by \n, decoding skips line breaks.
        encoder = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
        decoder = java.util.Base64.getMimeDecoder();
    }

    /**
     * Encode the given byte array into a base64 string.
     * 
     * @param bytes The byte array of data to encode.
     * @return String The base64 encoded string.
     */
    public String encode(byte[] bytes) {
        // The output has a line break after every 76 characters and at the end; use
        // encodeWithoutNewlines for a single-line value.
        return bytes.length == 0 ? "" : encoder.encodeToString(bytes) + "\n";
    }

    /**
     * Encode the given byte array into a base64 string and try to remove any newlines.
     * 
     * @param bytes The byte array of data to encode.
     * @return String The base64 encoded string without newlines.
     */
    public String encodeWithoutNewlines(byte[] bytes) {
        String result = encode(bytes);
        // Strip any \n chars
        if (result != null) {
            // Removes runs of both CR and LF, so Windows-style and Unix-style breaks both
            // disappear.
            result = NEWLINE_PATTERN.matcher(result).replaceAll("");
        }

        return result;
    }

    /**
     * Decode the given base64 string into a byte array.
     * 
     * @param encoded The base64 string to decode.
     * @return byte[] The byte array of the decoded string.
     */
    public byte[] decode(String encoded) {
        try {
            return decoder.decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Exception base64 decoding!", e);
        }
    }

    /**
     * @see Pool.Poolable#getCopy()
     */
    public Object getCopy() {
        // A pool copy gets its own encoder and decoder rather than sharing this instance's.
        return new Base64();
    }

    /**
     * Remove all characters that are not valid base64 characters.
     * 
     * @param src The string to scrub.
     * @return The scrubbed string; or null if src is null.
     */
    public static String scrubString(String src) {
        if (src == null) {
            return null;
        }
        // Everything except ASCII letters, digits, '+', '=', '/' and '^' is removed, including
        // whitespace and line breaks.
        String result = VALID_BASE_64_CHARACTERS.matcher(src).replaceAll("");
        return result;
    }

    /** Test cases for base64. */
    public static void main(String[] args) throws IOException {
        long guid = UniqueId.generateId();

        // Write the low byte of the id to a byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // DataOutputStream.write(int) writes only the low 8 bits, so the encoded input is a single
        // byte.
        dos.write((int) guid);
        dos.flush();

        // Convert to base64
        String result = new Base64().encode(bos.toByteArray());
        System.out.println(result);
    }
}
