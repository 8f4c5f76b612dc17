/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renrilin.io.path;

class SecurePathSet$1 {}
