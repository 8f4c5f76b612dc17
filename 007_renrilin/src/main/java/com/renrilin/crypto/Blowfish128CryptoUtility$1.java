/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renrilin.crypto;

class Blowfish128CryptoUtility$1
{
}
