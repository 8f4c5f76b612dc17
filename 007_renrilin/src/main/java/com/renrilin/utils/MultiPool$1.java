/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renrilin.utils;

class MultiPool$1 {
}
