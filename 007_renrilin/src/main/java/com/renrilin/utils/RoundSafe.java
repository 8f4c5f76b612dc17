package com.renrilin.utils;

public class RoundSafe {

    /************************************************************
     * Public constants
     ************************************************************
     */
    /**  Double values representing a digit. */
    public interface Digit {
        /**
         * Each value is the multiplier for round: 10 to the power of the decimal places kept.
         */
        public static final double ONES = 1;
        public static final double TENTHS = 10;
        public static final double HUNDRETHS = 100;
        public static final double THOUSANDTHS = 1000;
        public static final double TEN_THOUSANDTHS = 10000;
        public static final double HUNDRED_THOUSANDTHS = 100000;
        public static final double MILLIONTHS = 1000000;

        /**
         * Below one rounds left of the decimal point: round(1234, NEGATIVE_ONES) gives 1230.
         */
        public static final double NEGATIVE_ONES = 1 / 10.0;
        public static final double NEGATIVE_TENTHS = 1 / 100.0;
    }

    /************************************************************
     * Public entry points
     ************************************************************
     */
    /**
     * Round a double and remove floating point issues. The digit used relative to Digit.ONES, 10s, 100s, 1000s... is to be passed in.
     *
     * @param src     The base value to round.
     * @param digit  The fraction relative to the digit to round to where 1 represent 1 digit.
     * @return A round double whose tolerance does not exceed the given digit supplied precision.
     */

    public static double round(double src, double digit) {

        // Math.round rounds halves toward positive infinity, so -2.5 becomes -2. Example:
        // round(5.89422398, 100) = 589 / 100 = 5.89.
        return Math.round(src * digit) / digit;
    }

    /************************************************************
     * Currency Handling Utils
     ************************************************************
     */
    /**
     * Converts pennies to dollars.
     *
     * @param pennies
     * @return a floating point value
     */

    public static double penniesToDollars(int pennies) {
        // Example: 1999 gives 19.99.
        return RoundSafe.round(pennies / 100.0, Digit.HUNDRETHS);
    }

    public static double dollarsToPennies(float dollars) {
        // The float is widened before multiplying, so its representation error is carried in;
        // rounding to ones removes it, e.g. 153.43f gives 15343.0.
        return RoundSafe.round(dollars * 100.0, Digit.ONES);
    }

    public static double dollarsToPennies(double dollars) {
        return RoundSafe.round(dollars * 100.0, Digit.ONES);
    }

    /**
     * Null-safe variant; null is treated as zero.
     */
    public static double penniesToDollars(Integer pennies) {

        if (pennies == null)
            return 0.0;

        return penniesToDollars(pennies.intValue());

    }

    /**
     * Rounds any value to the nearest whole number.
     */
    public static double round(double pennies) {
        return RoundSafe.round(pennies, Digit.ONES);
    }

    /************************************************************
     * Percentage Handling Utils
     ************************************************************
     */
    /**
     * Converts 100 into 1.0, rounded to Digit.MILLIONTHS i.e. a 1/1000000 accuracy.
     * @param percentage
     */
    public static double percentageToDecimal(Float percentage) {

        if (percentage == null)
            return 0.0;
        // Rounding to millionths drops float noise: 7.15f gives 0.0715, 100 gives 1.0.
        return round(percentage.floatValue() / 100.0, Digit.MILLIONTHS);
    }

    /**
     * Converts a decimal fraction into a percentage, rounded to the supplied relative digit accuracy.
     * @param percentage
     */
    public static double decimalToPercentage(double percentage, double digitAccuracy) {
        // Example: 0.0238 with TENTHS gives 2.4.
        return round(percentage * 100.0, digitAccuracy);
    }

    /************************************************************
     * Main - Unit Test
     ************************************************************
     */
    public static void main(String args[]) {

        /* Round to the nearest one */
        System.out.println(RoundSafe.round(5.89422398, Digit.ONES));

        /* Round to the nearest one */
        System.out.println(RoundSafe.round(5.89422398));

        /* Round to the nearest 10th */
        System.out.println(RoundSafe.round(5.89422398, Digit.TENTHS));

        /* Round to the nearest 100th */
        System.out.println(RoundSafe.round(5.89422398, Digit.HUNDRETHS));

        /* Round to the nearest 1000th */
        System.out.println(RoundSafe.round(5.89422398, Digit.THOUSANDTHS));

        System.out.println(RoundSafe.penniesToDollars(1999));

        System.out.println(RoundSafe.dollarsToPennies((float) 153.43));

        System.out.println(RoundSafe.percentageToDecimal(new Float(6.5)));

        System.out.println(RoundSafe.percentageToDecimal(new Float(7.15)));

        System.out.println(RoundSafe.percentageToDecimal(new Float(100)));

        System.out.println(RoundSafe.decimalToPercentage(.0650, Digit.TENTHS));

        System.out.println(RoundSafe.decimalToPercentage(.600, Digit.TENTHS));

        System.out.println(RoundSafe.decimalToPercentage(.0238, Digit.TENTHS));

    }
}
