package com.renrilin.utils;

/**
 * Contains static methods for performing simple math functionality. Currently these includes getRate and getDuration
 *  
 */
@SuppressWarnings("MagicNumber")
public class MathUtils {

    /**
     * Safely gets a ratio based on a numerator and a denominator. Prevents divide by zero problems.
     * 
     * @param numerator
     * @param denominator
     * @return ratio, or 0 if you divide by 0
     */
    public static double getRatio(double numerator, double denominator) {
        // Any denominator of zero or below gives 0, including negative ones.
        return (denominator > 0) ? (numerator / denominator) : 0;
    }

    /**
     * Safely gets a rate (in e.g. num per second) based on a number and a duration in millis. Prevents divide by zero
     * problems.
     * 
     * @param num
     * @param elapsed duration of operation in milliseconds
     * @return rate in number per second, or 0 if you divide by 0
     */
    public static double getRate(double num, double elapsed) {
        // Example: num 500 over 2000 ms gives 500 / 2.0 = 250 per second.
        return (elapsed > 0) ? (num / (elapsed / 1000)) : 0;
    }

    /**
     * Safely gets duration in seconds based on a number and a rate (in e.g. num per second). Prevents divide by zero
     * problems.
     * 
     * @param num
     * @param rateInNumPerSecond
     * @return duration of operation in seconds, or 0 if you divide by 0
     */
    public static double getDuration(double num, double rateInNumPerSecond) {
        return (rateInNumPerSecond > 0) ? (num / rateInNumPerSecond) : 0;
    }

    /**
     * Turns on or off a bit in a bit mask and returns the new bit mask. The new value will have the specified bit
     * turned on or off.
     * 
     * @param bit The bit in question.
     * @param on whether you want the bit on or off.
     * @param bits the existing bit mask.
     * @return the resulting bit mask.
     */
    public static int changeBitValue(int bit, boolean on, int bits) {
        // if the bit is already set, then the result of the & operation will be the original bit
        boolean alreadyOn = (bit & bits) == bit;
        // A multi-bit mask counts as on only when every bit is set. Example: bit 4, bits 5, on
        // false gives 5 & 0xFFFFFFFB = 1.
        return on == alreadyOn ? bits : (alreadyOn ? bits & ~bit : bits | bit);
    }
}
