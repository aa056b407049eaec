// Stand-in for io.requery.android.database.sqlite.SQLiteOpenHelper of requery's "sqlite-android" (native sqlite3x;
// not served by Maven): hands on to android.database.sqlite.SQLiteOpenHelper and gives the subclass the
// wrapped database. The name may be a full path, as the platform helper allows.
package io.requery.android.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version)
    {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version)
        {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getReadableDatabase()
    {
        return wrap(helper.getReadableDatabase());
    }

    // One wrapper per opened platform database, so repeated calls hand back the same object.
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db)
    {
        if (wrapped == null || wrapped.platform() != db)
        {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }
}
