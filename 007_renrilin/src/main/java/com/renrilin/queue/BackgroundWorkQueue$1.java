/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.renrilin.queue;

class BackgroundWorkQueue$1 {}
