/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose AAR cannot load on this JVM. The
 * database classes here hand every call on to android.database.sqlite (Robolectric's SQLite); a
 * key is accepted and not applied, so the files are plain SQLite.
 */
package net.sqlcipher;

/**
 * Thrown by the stand-in SQLiteDatabase for any SQLite error. It extends SQLCipher's and so the
 * platform's SQLiteException, so callers catching any of these types still see it.
 */
public class SQLException extends net.sqlcipher.database.SQLiteException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
