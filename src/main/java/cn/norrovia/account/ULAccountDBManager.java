/*
 * Uses one SQLite table as a queue of statistics text. addData appends a row and returns the row
 * count, getCountUpData reads the oldest rows up to ULAccountService.ACCOUNT_DATA_THRESHOLD, and
 * deleteData removes rows up to an id. One lazily built instance is shared, and onClearDB closes
 * it so the next getInstance opens a fresh helper.
 */
package cn.norrovia.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 统计数据的本地数据库
 */
public class ULAccountDBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "ul_account.db";
    private static final String TABLE = "account_data";
    private static ULAccountDBManager instance;

    private ULAccountDBManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized ULAccountDBManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the long-lived singleton does not hold on to
            // an activity.
            instance = new ULAccountDBManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, SQLite does not reuse ids after deletes, so ids keep rising and the
        // order by id is the order rows were added.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, updata TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return 写入后的数据总条数
     */
    public synchronized long addData(String upData) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("updata", upData);
        db.insert(TABLE, null, values);
        // The count covers every row still in the table, including rows from earlier calls that
        // have not been deleted.
        return DatabaseUtils.queryNumEntries(db, TABLE);
    }

    /**
     * @return 最早的数据, 最多ACCOUNT_DATA_THRESHOLD条
     */
    public synchronized ArrayList<ULAccountBean> getCountUpData() {
        ArrayList<ULAccountBean> list = new ArrayList<ULAccountBean>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "updata"}, null, null, null, null,
                "id ASC", String.valueOf(ULAccountService.ACCOUNT_DATA_THRESHOLD));
        try {
            while (cursor.moveToNext()) {
                list.add(new ULAccountBean(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 删除id及之前的数据
     */
    public synchronized void deleteData(long id) {
        // Passing the last id of a batch removes the whole batch: if ids 3 to 7 were read,
        // deleteData(7) removes 3 to 7, and a row 8 added in the meantime stays.
        getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(id)});
    }

    public static synchronized void onClearDB() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
}
