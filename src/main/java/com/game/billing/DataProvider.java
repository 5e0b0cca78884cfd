/*
 * Keeps a one-column SQLite table of purchase order ids so that each order is handled only once on
 * this device. init must run once with a context before getDP returns anything but null.
 * checkBillID joins isExist and add into one check-then-record step: the first call with an id
 * returns true and stores it, and every later call with that id returns false.
 */
package com.game.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's record of handled purchase orders, kept in SQLite.
 */
public class DataProvider extends SQLiteOpenHelper {
    private static final String DB_NAME = "purchase_orders.db";
    private static final String TABLE = "orders";
    private static final String COLUMN_ORDER_ID = "order_id";
    /**
     * Stays null until init runs; getDP hands it back unchanged.
     */
    private static DataProvider INSTANCE = null;

    private DataProvider(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number leaves the table as it is.
        super(context, DB_NAME, null, 1);
    }

    public static void init(Context context) {
        if (INSTANCE == null) {
            // Later init calls are ignored, even when they pass another context.
            INSTANCE = new DataProvider(context.getApplicationContext());
        }
    }

    public static DataProvider getDP() {
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // order_id as PRIMARY KEY lets each id appear at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ORDER_ID + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isExist(String orderId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[] {COLUMN_ORDER_ID},
                COLUMN_ORDER_ID + " = ?", new String[] {orderId}, null, null, null)) {
            // moveToFirst is true when at least one row matches; try-with-resources closes the
            // cursor on every path.
            return cursor.moveToFirst();
        }
    }

    public void add(String orderId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER_ID, orderId);
        // CONFLICT_IGNORE makes adding a stored id a silent no-op rather than an error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * True only the first time an order id is seen; it is then recorded.
     */
    public boolean checkBillID(String orderId) {
        // Example: the first call with "GPA.100" finds no row, inserts it and returns true; a
        // second call finds the row and returns false.
        if (isExist(orderId)) {
            return false;
        }
        add(orderId);
        return true;
    }
}
