/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.renrilin.nio.net;

class SendBufferQueue$1 {}
