package com.selmemex.ats.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selmemex.ats.model.Envelope

/**
 * The ATS library's own database ("ats.db", or "ats_test.db" in test mode): its settings, the
 * bloom filters of the deals, and the envelopes last fetched (by identifier key).
 */
class AtsDatabase(context: Context, testMode: Boolean) :
    SQLiteOpenHelper(context, if (testMode) "ats_test.db" else "ats.db", null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_SETTINGS (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE $TABLE_BLOOM_FILTERS (deal_id TEXT PRIMARY KEY, deal_name TEXT, version TEXT, expiry_date INTEGER, file_path TEXT)")
        db.execSQL("CREATE TABLE $TABLE_ENVELOPES (identifier TEXT PRIMARY KEY, envelope TEXT, envelope24 TEXT, envelope25 TEXT, envelope26 TEXT, envelope27 TEXT, created_at INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SETTINGS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BLOOM_FILTERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ENVELOPES")
        onCreate(db)
    }

    fun clearSettings() {
        writableDatabase.delete(TABLE_SETTINGS, null, null)
    }

    fun clearBloomFilters() {
        writableDatabase.delete(TABLE_BLOOM_FILTERS, null, null)
    }

    fun clearEnvelopes() {
        writableDatabase.delete(TABLE_ENVELOPES, null, null)
    }

    /** Empties every table and closes the database. */
    fun clearAll() {
        clearSettings()
        clearBloomFilters()
        clearEnvelopes()
        close()
    }

    /** Keeps [envelope] as the one last fetched for [identifier], replacing an older one. */
    fun storeEnvelope(identifier: String, envelope: Envelope) {
        val values = ContentValues().apply {
            put("identifier", identifier)
            put("envelope", envelope.envelope)
            put("envelope24", envelope.envelope24)
            put("envelope25", envelope.envelope25)
            put("envelope26", envelope.envelope26)
            put("envelope27", envelope.envelope27)
            put("created_at", envelope.createdAt)
        }
        writableDatabase.insertWithOnConflict(TABLE_ENVELOPES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The envelope last fetched for [identifier], or null. */
    fun getStoredEnvelope(identifier: String): Envelope? {
        readableDatabase.query(
            TABLE_ENVELOPES,
            arrayOf("envelope", "envelope24", "envelope25", "envelope26", "envelope27", "created_at"),
            "identifier = ?", arrayOf(identifier), null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return Envelope().apply {
                envelope = cursor.getString(0)
                envelope24 = cursor.getString(1)
                envelope25 = cursor.getString(2)
                envelope26 = cursor.getString(3)
                envelope27 = cursor.getString(4)
                createdAt = cursor.getLong(5)
            }
        }
    }

    /** The envelope fetched last (for any identifier), or null. */
    fun getLastEnvelope(): Envelope? {
        readableDatabase.query(
            TABLE_ENVELOPES, arrayOf("identifier"), null, null, null, null, "created_at DESC", "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) getStoredEnvelope(cursor.getString(0)) else null
        }
    }

    companion object {
        private const val VERSION = 1
        private const val TABLE_SETTINGS = "settings"
        private const val TABLE_BLOOM_FILTERS = "bloom_filters"
        private const val TABLE_ENVELOPES = "envelopes"
    }
}
