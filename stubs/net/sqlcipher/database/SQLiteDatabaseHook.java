/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): see net.sqlcipher.SQLException. The key is
 * accepted and not applied.
 */
package net.sqlcipher.database;

/** Called by openDatabase around the (here skipped) keying of a freshly opened database. */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
