// Stand-in for io.requery.android.database.sqlite.SQLiteDatabase of requery's "sqlite-android" (its own SQLite build,
// native sqlite3x; not served by Maven): a thin wrapper that hands each call on to android.database.sqlite.SQLiteDatabase.
package io.requery.android.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase
{
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase platform()
    {
        return db;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return db.rawQuery(sql, selectionArgs);
    }

    public void close()
    {
        db.close();
    }
}
