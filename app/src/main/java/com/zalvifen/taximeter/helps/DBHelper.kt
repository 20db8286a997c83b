/*
 * Persists trip state in a SQLite table whose name is also the database file name. saveStateTrip
 * empties the table and inserts one row, updateStateTrip rewrites the row with a given id, and
 * readStateTrip rebuilds a Trip from that row. Dates are stored as epoch-millisecond text, and one
 * shared instance comes from getInstance.
 */
package com.zalvifen.taximeter.helps

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.zalvifen.taximeter.models.Trip
import java.util.Date
import kotlin.jvm.JvmStatic

class DBHelper(context: Context) : SQLiteOpenHelper(context, tableName, null, dbVersion) {

    /**
     * The column order here is the order readStateTrip reads by index after SELECT *.
     */
    private val SQL_CREATE_TABLE = "CREATE TABLE $tableName(id INTEGER PRIMARY KEY, date TEXT, sum INTEGER, distance REAL, lat REAL, lon REAL);"
    private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $tableName"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * An upgrade discards all stored trips and recreates the table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    fun saveStateTrip(trip: Trip): Boolean {
        val contentValue = ContentValues()
        contentValue.put("id", trip.id)
        // A null date becomes the text "null", which readStateTrip cannot parse, so such a row
        // reads back as null.
        contentValue.put("date", trip.date?.time.toString() )
        contentValue.put("sum", trip.sum)
        contentValue.put("distance", trip.distance)
        contentValue.put("lat", trip.lat)
        contentValue.put("lon", trip.lon)
        return try {
            // Clearing first keeps at most one row in the table, and the result of the clearing is
            // ignored.
            this.deleteTripAll()
            // insert returns -1 instead of throwing when the row is not written.
            writableDatabase.insert(tableName, null, contentValue) != -1L
        } catch (e: Exception) {
            false
        }
    }

    fun updateStateTrip(trip: Trip): Boolean {
        val contentValue = ContentValues()
        contentValue.put("date", trip.date?.time.toString() )
        contentValue.put("sum", trip.sum)
        contentValue.put("distance", trip.distance)
        contentValue.put("lat", trip.lat)
        contentValue.put("lon", trip.lon)
        return try {
            // The count of changed rows is ignored, so true is returned even when no row has this
            // id.
            writableDatabase.update(tableName, contentValue, "id=" + trip.id, null)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun readStateTrip(id: Int): Trip? {
        var trip: Trip? = null
        val selectQuery = "SELECT * FROM $tableName WHERE id=$id"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        try {
            // id is the primary key, so at most one row matches. If parsing fails, the exception
            // is printed and null is returned.
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getInt(0)
                    val date = Date(cursor.getString(1).toLong())
                    val sum = cursor.getInt(2)
                    val distance = cursor.getDouble(3)
                    val lat = cursor.getDouble(4)
                    val lon = cursor.getDouble(5)

                    trip = Trip(id, date, sum, distance, lat, lon)
                } while (cursor.moveToNext())
            }
        } catch (error: Exception) {
            error.printStackTrace()
        } finally {
            cursor.close()
        }
        return trip
    }

    fun deleteTripById(id: Int): Boolean {
        var success = false

        try {
            success = writableDatabase.delete(tableName, "id=$id", null) > 0
        } catch (err: Exception) {
            Log.e("DBHelper", "deleteOfferById:" + err.message)
        }
        return success
    }

    fun deleteTripAll(): Boolean {
        var success = false

        try {
            // delete returns the number of removed rows, so an already empty table gives false.
            success = writableDatabase.delete(tableName, null, null) > 0
        } catch (err: Exception) {
            Log.e("DBHelper", "deleteOfferById:" + err.message)
        }
        return success
    }

    companion object {
        private var dbHelper:DBHelper? = null
        const val dbVersion = 1
        const val tableName = "history_taximeter"

        @JvmStatic
        fun getInstance(context: Context):DBHelper? {
            // Later calls return the same helper and ignore the context they pass.
            if (dbHelper != null) {
               return dbHelper
            }
            dbHelper = DBHelper(context)
            return dbHelper
        }
    }
}
