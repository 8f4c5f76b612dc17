/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renrilin.backup.manifest;

class VersionHistory$1 {
}
