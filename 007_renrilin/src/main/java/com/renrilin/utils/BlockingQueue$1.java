/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.renrilin.utils;

class BlockingQueue$1 {}
