package com.renrilin.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

/**
 * This is a simple wrapper for a byte array to make it have equals.
 */
public class ByteArray implements Serializable, Comparable<ByteArray> {

    /**
     * Keeps serialized instances readable across class changes; altering it breaks reading earlier
     * data.
     */
    static final long serialVersionUID = -342098482349047984L;

    /** Reusable Empty ByteArray. */
    public static final ByteArray EMPTY = new ByteArray(new byte[0]);

    ////////////////////////////////////////
    // .
    // Constructors.
    // .
    ////////////////////////////////////////

    /**
     * Constructor.
     * 
     * @param array The byte array to wrap.
     */
    public ByteArray(byte[] array) {
        // The array is kept by reference, not copied. Later changes by the caller show through
        // equals, hashCode and compareTo.
        this.array = array;
    }

    /**
     * Constructor.
     * 
     * @param s The String to be converted to a byte array.
     */
    public ByteArray(String s) {
        try {
            // UTF-8 is always supported by the Java platform, so the catch is not reached in
            // practice. A null s throws NullPointerException.
            this.array = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Constructor to combine multiple ByteArrays in an array.
     * @param otherArrays The array of ByteArrays to combine into one large byte array.
     */
    public ByteArray(ByteArray[] otherArrays) {
        // Lengths are summed first so the result is allocated once. An empty input gives a
        // zero-length array, and a null element throws NullPointerException.
        int total = 0;
        for (ByteArray element : otherArrays)
            total += element.array.length;
        this.array = new byte[total];
        int destPos = 0;
        for (ByteArray element : otherArrays) {
            byte[] other = element.array;
            // Elements are concatenated in array order, e.g. [1, 2] and [3] give [1, 2, 3].
            System.arraycopy(other, 0, this.array, destPos, other.length);
            destPos += other.length;
        }
    }

    /**
     * A utility constructor to combine two byte arrays.
     * 
     * @param b1 the first byte array
     * @param b2 the second byte array.
     */
    public ByteArray(ByteArray b1, ByteArray b2) {
        int b1l = b1.array.length;
        int b2l = b2.array.length;

        // b1's bytes come first, then b2's.
        this.array = new byte[b1l + b2l];
        System.arraycopy(b1.array, 0, this.array, 0, b1l);
        System.arraycopy(b2.array, 0, this.array, b1l, b2l);
    }

    ////////////////////////////////////////
    // .
    // Members.
    // .
    ////////////////////////////////////////

    /** The byte array backing this class. */
    private byte[] array;

    /**
     * Get the backing array of bytes.
     * 
     * @return The byte array.
     */
    public byte[] array() {
        // Returns the backing array itself. Writes to it change this instance's hash and equality,
        // which matters when it is a map key.
        return this.array;
    }

    /**
     * Get the size of the byte array.
     * 
     * @return The size of the byte array.
     */
    public int length() {
        // A null backing array reports 0 here.
        return (this.array != null) ? this.array.length : 0;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Hashes from the last byte to the first, so values differ from Arrays.hashCode. For
        // example, {1, 2} gives 31 * (31 + 2) + 1 = 1024, where Arrays.hashCode gives 994.
        int h = 1;
        for (int i = this.array.length - 1; i >= 0; i--) {
            h = 31 * h + this.array[i];
        }
        return h;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        return (obj instanceof ByteArray) && equals((ByteArray) obj);
    }

    /**
     * Is this ByteArray equal to the given byte array.
     * 
     * @param ba The ByteArray instance to compare.
     * @return true if this ByteArray.array() is equal to the ByteArray.array() given for ba; false otherwise.
     */
    public boolean equals(ByteArray ba) {
        return equals(this.array, ba.array);
    }

    /**
     * Is this ByteArray equal to the given byte array.
     * 
     * @param bytes The byte[] instance to compare.
     * @return true if this ByteArray.array() is equal to the byte array given for bytes; false otherwise.
     */
    public boolean equals(byte[] bytes) {
        return equals(this.array, bytes);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(ByteArray other) {
        return compare(this.array, other.array);
    }

    /**
     * Check if this byte array starts with the other byte array.
     * 
     * @param other The other byte array.
     * @return true if this byte array starts with the other; false otherwise.
     */
    public boolean startsWith(ByteArray other) {
        return startsWith(this.array, other.array);
    }

    /**
     * Sub array of the backing array.
     * 
     * @param pos the position in the backing array to start copying from.
     * @param len the number of bytes to copy.
     * @throws BufferUnderflowException when the backing array is shorter than len
     * @return the subarray
     */
    public byte[] subArray(int pos, int len) {
        // Only len is checked against the length. A pos that runs past the end is rejected by
        // System.arraycopy with IndexOutOfBoundsException.
        if (this.array.length < len) throw new BufferUnderflowException();
        byte[] newArray = new byte[len];
        System.arraycopy(this.array, pos, newArray, 0, len);
        return newArray;
    }
    
    /**
     * @return a string representation of this byte array represented in hex.
     */
    public String asHex() {
        return asHex(this.array);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return asHex();
    }

    ////////////////////////////////////////
    // .
    // Static Helper Methods.
    // .
    ////////////////////////////////////////

    public static final ByteArray wrap(byte[] array) {
        return new ByteArray(array);
    }

    public static final String toString(byte[] array) {
        return asHex(array);
    }
    
    /**
     * Print out all of the bytes in the given byte array.
     * @param array The array to print out.
     * @return The string of the numeric values in the given array.
     */
    public static final String print(byte[] array) {
        // Values are printed as signed decimals, e.g. {1, -1} gives "[1, -1]".
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < array.length; i++) {
            buf.append(array[i]);
            if (i < array.length - 1) {
                buf.append(", ");
            }
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Get the byte array out of the given ByteArray.
     * 
     * @param ba The ByteArray instance.
     * @return The byte array of ba; or null if ba is null.
     */
    public static final byte[] toBytes(ByteArray ba) {
        return (ba != null) ? ba.array() : null;
    }

    /**
     * Compare to see if the two byte arrays are equal.
     * 
     * @param a The first byte array.
     * @param b The second byte array.
     * @return Return true if the two byte array match; false otherwise.
     */
    public static boolean equals(byte[] a, byte[] b) {
        // A null on either side gives false, even when both are null; two empty arrays are equal.
        boolean same = (a != null) && (b != null) && (a.length == b.length);
        if (same) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) return false;
            }
        }
        return same;
    }


    /**
     * Compare to see if the first bytes of two byte arrays are equal.
     * 
     * @param a The first byte array.
     * @param b The second byte array.
     * @param length The number of leading bytes to compare (false if either array is shorter than this length).
     * @return Return true if the two byte arrays match up to the given length; false otherwise.
     */
    public static boolean equalsToLength(byte[] a, byte[] b, int length) {
        // A length of 0 makes any two non-null arrays match.
        boolean same = (a != null) && (b != null) && (a.length >= length) && (b.length >= length);
        if (same) {
            for (int i = 0; i < length; i++) {
                if (a[i] != b[i]) return false;
            }
        }
        return same;
    }

    /**
     * Compare sort order to see if byte array a comes before, the same as or after b in sort order.
     * 
     * @param a The first byte array.
     * @param b The second byte array.
     * @return a negative int if a precedes b, 0 if a equals b; a positive int if a follows b.
     * @see Comparable
     */
    public static int compare(byte[] a, byte[] b) {
    	// Length decides first, so a shorter array always sorts before a longer one, e.g. {9}
    	// precedes {0, 0}. Equal lengths are compared byte by byte as signed values, so 0x80
    	// (-128) sorts before 0x01.
    	int val = a.length - b.length;
        if (val == 0) {
        	for (int i=0; i < a.length; i++) {
        		if ((val = a[i] - b[i]) != 0) break;
        	}
        }
        return val;
    }

    /**
     * Inspect to see if the given byte array "a" starts with the given subset byte array "b".
     * 
     * @param a The first byte array to inspect.
     * @param b The second byte array subset in "a".
     * @return Return true if "a" begins with the array of bytes in "b"; false otherwise.
     */
    public static boolean startsWith(byte[] a, byte[] b) {
        // An empty b matches any a, and a null argument throws NullPointerException.
        if (a.length >= b.length) {
            for (int i = 0; i < b.length; i++) {
                if (a[i] != b[i]) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Transforms a given array of bytes into a hexadecimal string representation.
     * 
     * @param array byte[]
     * @return String
     */
    public static String asHex(byte[] array) {
        if (array == null) return null;
        StringBuffer buf = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            // Pads values below 0x10 to two digits, e.g. {1, -1} gives "01ff"; the digits are
            // lower case.
            if ((array[i] & 0xff) < 0x10) {
                buf.append("0");
            }
            buf.append(Long.toString(array[i] & 0xff, 16));
        }
        return buf.toString();
    }

    /**
     * Transforms a given hex string into a in-tact byte array equivalent. It is important to note the string must have
     * an even number of characters.
     * 
     * @param hex The hex string. E.g. "ABCD"
     * @return A byte array. E.g. byte[0]=0xAB, byte[1]=0xCD
     */
    public static byte[] fromHex(String hex) {
    	// Odd lengths are rejected before any parsing. A non-hex pair throws NumberFormatException
    	// from Long.parseLong. Hex digits of either case are accepted.
    	if (hex.length() % 2 != 0) {
    		throw new IllegalArgumentException("Hex string must be divisible by 2! - hex=" + hex);
    	}
    	int numBytes = hex.length() / 2;
    	byte[] bytes = new byte[numBytes];
    	for (int i = 0; i < numBytes; i++) {
    		String h = hex.substring(2 * i, 2 * i + 2);
    		long l = Long.parseLong(h, 16);
    		// Keep only the low 8 bits; e.g. '80' in hex becomes the byte -128.
    		bytes[i] = (byte) (l & 0xFFL);
    	}
    	return bytes;
    }

    /**
     * Move len bytes starting at offset to the beginning of the same buffer.
     * 
     * @param buf A buffered array of bytes.
     * @param offset The position of the first byte to move.
     * @param len The number of bytes to move.
     * @throws ArrayIndexOutOfBoundsException Thrown when offset and len do not fit in the buffer.
     */
    public static void compact(byte[] buf, int offset, int len) {
        // System.arraycopy copies as if through a temporary array, so overlapping source and
        // destination ranges still give the right result.
        System.arraycopy(buf, offset, buf, 0, len);
    }
}
