/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): see net.sqlcipher.SQLException.
 */
package net.sqlcipher.database;

/** SQLCipher's SQL error type; the stand-in throws it as net.sqlcipher.SQLException. */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
