/*
 * Key-value store of JSON text in one SQLite table, objects, keyed by the text column code. A
 * single helper bound to the application context is shared process-wide through getInstance.
 * saveObject reads the current value and then inserts, updates or does nothing, so callers can
 * tell whether anything changed.
 */
package com.garrivia.lune.Libraries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ObjectDatabase extends SQLiteOpenHelper {

    private static ObjectDatabase instance;

    public static synchronized ObjectDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new ObjectDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ObjectDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table and every stored
        // object before recreating it.
        super(context, "lune", null, 1);
    }

    @Override
    public void onConfigure(SQLiteDatabase db){
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        try {
            db.execSQL("CREATE TABLE objects(code TEXT PRIMARY KEY,json TEXT)");

        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        if (oldVersion != newVersion) {
            try {
                db.execSQL("DROP TABLE IF EXISTS objects");
                onCreate(db);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

    public String getObject(String id){

        String json = null;

        SQLiteDatabase db = getReadableDatabase();
        // Builds "SELECT json FROM objects WHERE code = ?" with the id bound as an argument, not
        // spliced into the SQL. Since code is the primary key at most one row matches; no match
        // gives null.
        String ITEMS_SELECT_QUERY = String.format("SELECT %s FROM %s WHERE %s = ?", "json", "objects", "code");

        Cursor cursor = db.rawQuery(ITEMS_SELECT_QUERY, new String[] { String.valueOf(id) });
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                json = cursor.getString(cursor.getColumnIndex("json"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return json;
    }

    public void insertObject(String id, String json){

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put("code", id);
            values.put("json", json);
            // insertOrThrow fails on an existing code; the exception is printed and, with
            // setTransactionSuccessful skipped, the transaction rolls back and the old row stays.
            db.insertOrThrow("objects", null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Returns true when a row was inserted or changed, and false when the stored value already
     * equals the new one. A null json with an existing row throws on equals.
     */
    public Boolean saveObject(String id, String json){

        String object = getObject(id);
        if(object == null){
            insertObject(id, json);
            return  true;
        }else {
            // Compares text exactly, so JSON that differs only in whitespace or key order still
            // counts as a change and is rewritten.
            if(!json.equals(object)){
                updateObject(id,json);
                return  true;
            }else{
                return  false;
            }
        }

    }

    public void updateObject(String id, String json){

        SQLiteDatabase db = getWritableDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("json", json);
            // Updates the row whose code equals id, at most one; if none exists nothing is written
            // and no error is raised.
            db.update("objects", values, "code = ?", new String[] { id });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
