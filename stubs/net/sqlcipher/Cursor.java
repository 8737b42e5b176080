/*
 * Stand-in for SQLCipher's cursor type (the served AAR's native code does not load under
 * Robolectric). It is a plain android.database.Cursor; nothing is encrypted.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
