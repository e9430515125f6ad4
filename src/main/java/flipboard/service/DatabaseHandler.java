/*
 * Base for helpers over one SQLite table: a subclass supplies database and tableName, opens a
 * result cursor with runRawQuery, and reads the current row by column name through the typed
 * getters, which resolve names through a lazily built index cache. closeCursor closes and clears
 * the cursor. All writes target tableName, and deleteRow and insertRow log their failures.
 */
package flipboard.service;

import app.math.StringFormatter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.util.FlipLog;

import java.util.HashMap;

public abstract class DatabaseHandler {
    protected Cursor cursor;
    protected SQLiteDatabase database;
    /**
     * Maps column names to cursor indexes; built on first lookup and never cleared by this class.
     */
    private HashMap<String, Integer> mColumnIndexCache;
    protected String tableName;

    protected abstract void loadRow();

    /**
     * A cache miss asks the cursor through getColumnIndexOrThrow, so an unknown column throws
     * IllegalArgumentException instead of yielding index -1.
     */
    private int getColumnIndex(String columnName) {
        if (this.mColumnIndexCache == null) {
            this.mColumnIndexCache = new HashMap<>(10, 2.0f);
        }
        Integer index = this.mColumnIndexCache.get(columnName);
        if (index == null) {
            int newIndex = this.cursor.getColumnIndexOrThrow(columnName);
            this.mColumnIndexCache.put(columnName, newIndex);
            return newIndex;
        }
        return index.intValue();
    }

    private void setCursor(Cursor cursor) {
        // Overwriting a live cursor only logs; the old cursor is not closed here, so close it
        // first with closeCursor.
        if (!(this.cursor == null || cursor == null)) {
            FlipLog.mainLog.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }

    void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            setCursor(null);
        }
    }

    protected int deleteRows(String whereClause, String[] whereConditions) {
        return this.database.delete(this.tableName, whereClause, whereConditions);
    }

    protected boolean deleteRow(String whereClause, String[] whereConditions) {
        // True only when exactly one row was deleted; zero or several rows both log and return
        // false, and the several rows are still deleted.
        if (this.database.delete(this.tableName, whereClause, whereConditions) == 1) {
            return true;
        }
        FlipLog.mainLog.error("FAILED TO DELETE ROW: table=%s, where=%s", this.tableName, whereClause);
        return false;
    }

    public byte[] getBlob(String column) {
        if (!this.cursor.isNull(getColumnIndex(column))) {
            return this.cursor.getBlob(getColumnIndex(column));
        }
        return null;
    }

    public boolean getBoolean(String column) {
        // Only a stored 1 is true; 0, 2 or SQL NULL, which getInt reads as 0, give false.
        return getInt(column) == 1;
    }

    public int getInt(String column) {
        if (!this.cursor.isNull(getColumnIndex(column))) {
            return this.cursor.getInt(getColumnIndex(column));
        }
        return 0;
    }

    public String getString(String column) {
        if (!this.cursor.isNull(getColumnIndex(column))) {
            return this.cursor.getString(getColumnIndex(column));
        }
        return null;
    }

    protected int insertRow(ContentValues data) {
        long rowid = this.database.insert(this.tableName, null, data);
        // insert reports failure as -1; after logging, that -1 passes the range check below and is
        // returned.
        if (rowid < 0) {
            FlipLog.mainLog.error("FAILED TO INSERT ROW: table=%s, values=%s", this.tableName, data);
        }
        // Row ids above 2147483647 do not fit an int, so they throw rather than wrap to a negative
        // value.
        if (rowid <= 2147483647L) {
            return (int) rowid;
        }
        throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", Long.valueOf(rowid)));
    }

    protected void runRawQuery(String sql, String... args) {
        setCursor(this.database.rawQuery(sql, args));
    }

    protected boolean tableExists(String table) {
        Cursor tableCursor = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        boolean exists = tableCursor.getCount() > 0;
        tableCursor.close();
        return exists;
    }

    protected boolean updateRows(ContentValues data, String whereClause, String[] whereConditions) {
        // The updated-row count is reduced to whether it was exactly one.
        return this.database.update(this.tableName, data, whereClause, whereConditions) == 1;
    }
}
