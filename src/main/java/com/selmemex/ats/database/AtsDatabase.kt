/*
 * Keeps the ATS library's state in SQLite through SQLiteOpenHelper: deal bloom filters by deal id,
 * user identifiers with their deal matches, and one envelope row per identifier. Writers use
 * insert-or-replace on the primary keys, so saving again overwrites rather than duplicates.
 * Readers map rows back into the model classes by column position. Any schema version change wipes
 * every table, and clearAll empties them and closes the helper.
 */
package com.selmemex.ats.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal

/**
 * The ATS library's own database ("ats.db", or "ats_test.db" in test mode): its settings, the
 * bloom filters of the deals, and the envelopes last fetched (by identifier key).
 */
class AtsDatabase(context: Context, testMode: Boolean) :
    SQLiteOpenHelper(context, if (testMode) "ats_test.db" else "ats.db", null, VERSION) {

    /**
     * The primary keys carry the upsert rules: settings by key, filters by deal, identifiers by
     * user, envelopes by identifier, and matches by the user-deal pair, so one user can match many
     * deals.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_SETTINGS (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE $TABLE_BLOOM_FILTERS (deal_id TEXT PRIMARY KEY, file_path TEXT, deal_name TEXT, status TEXT, version INTEGER, expiry_date INTEGER, salt TEXT, input_size INTEGER, size_in_bytes INTEGER, date_created INTEGER, accuracy REAL, creator TEXT)")
        db.execSQL("CREATE TABLE $TABLE_IDENTIFIERS (user_id TEXT PRIMARY KEY, md5 TEXT)")
        db.execSQL("CREATE TABLE $TABLE_IDENTIFIER_DEALS (user_id TEXT, deal_id TEXT, PRIMARY KEY (user_id, deal_id))")
        db.execSQL("CREATE TABLE $TABLE_ENVELOPES (identifier TEXT PRIMARY KEY, envelope TEXT, envelope24 TEXT, envelope25 TEXT, envelope26 TEXT, envelope27 TEXT, created_at INTEGER)")
    }

    /**
     * There is no migration: every table is dropped and recreated, so all kept filters, matches
     * and envelopes are lost whenever VERSION changes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SETTINGS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BLOOM_FILTERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ENVELOPES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_IDENTIFIERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_IDENTIFIER_DEALS")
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
        writableDatabase.delete(TABLE_IDENTIFIERS, null, null)
        writableDatabase.delete(TABLE_IDENTIFIER_DEALS, null, null)
        // Closes the helper; later calls to writableDatabase or readableDatabase open it again.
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
        // Because identifier is the primary key, CONFLICT_REPLACE deletes the old row and inserts
        // this one, so each identifier holds only its latest envelopes.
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
            // Cursor indexes follow the projection order above. createdAt is overwritten with the
            // stored value, so the construction-time default never survives a read.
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
        // Works in two steps: the newest row by created_at, limited to one, gives an identifier,
        // then getStoredEnvelope reads its envelopes. Rows with equal created_at come in no set
        // order.
        readableDatabase.query(
            TABLE_ENVELOPES, arrayOf("identifier"), null, null, null, null, "created_at DESC", "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) getStoredEnvelope(cursor.getString(0)) else null
        }
    }

    /** Every deal's bloom filter kept. */
    fun getBloomFilters(): List<BloomFilterData> {
        // An empty table gives an empty list, not null.
        readableDatabase.query(TABLE_BLOOM_FILTERS, BLOOM_FILTER_COLUMNS, null, null, null, null, null).use { cursor ->
            val filters = mutableListOf<BloomFilterData>()
            while (cursor.moveToNext()) {
                filters.add(cursor.toBloomFilterData())
            }
            return filters
        }
    }

    /** The bloom filter kept for the deal [dealId], or null. */
    fun getBloomFilter(dealId: String?): BloomFilterData? {
        // A null dealId returns null without querying.
        if (dealId == null) return null
        readableDatabase.query(TABLE_BLOOM_FILTERS, BLOOM_FILTER_COLUMNS, "deal_id = ?", arrayOf(dealId), null, null, null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.toBloomFilterData() else null
        }
    }

    /** Keeps [bloomFilterData], replacing what was kept for its deal. */
    fun saveBloomFilter(bloomFilterData: BloomFilterData?) {
        // A null filter is ignored and nothing is written.
        if (bloomFilterData == null) return
        val values = ContentValues().apply {
            put("deal_id", bloomFilterData.dealId)
            put("file_path", bloomFilterData.filePath)
            put("deal_name", bloomFilterData.dealName)
            put("status", bloomFilterData.status)
            put("version", bloomFilterData.version)
            put("expiry_date", bloomFilterData.expiryDate)
            put("salt", bloomFilterData.salt)
            put("input_size", bloomFilterData.inputSize)
            put("size_in_bytes", bloomFilterData.sizeInBytes)
            put("date_created", bloomFilterData.dateCreated)
            put("accuracy", bloomFilterData.accuracy)
            put("creator", bloomFilterData.creator)
        }
        // Replaces the whole row, so every column, including file_path, takes the value in
        // bloomFilterData; a null filePath there clears a path set earlier by updateFilePath.
        writableDatabase.insertWithOnConflict(TABLE_BLOOM_FILTERS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Sets the path of the downloaded filter file of the deal [dealId]. */
    fun updateFilePath(dealId: String?, filePath: String?) {
        if (dealId == null) return
        val values = ContentValues().apply { put("file_path", filePath) }
        // Only changes an existing row; with no filter kept for dealId nothing is written, since
        // update does not insert.
        writableDatabase.update(TABLE_BLOOM_FILTERS, values, "deal_id = ?", arrayOf(dealId))
    }

    /** Forgets the deal [dealId]: its bloom filter and the users matched to it. */
    fun removeDeal(dealId: String?) {
        if (dealId == null) return
        // The filter and the deal's user matches are removed by two separate deletes, not in one
        // transaction.
        writableDatabase.delete(TABLE_BLOOM_FILTERS, "deal_id = ?", arrayOf(dealId))
        writableDatabase.delete(TABLE_IDENTIFIER_DEALS, "deal_id = ?", arrayOf(dealId))
    }

    /** The user identifiers kept for deal matching. */
    fun getIdentifiers(): List<Identifier> {
        // md5 can come back null, and rows come in no set order.
        readableDatabase.query(TABLE_IDENTIFIERS, arrayOf("user_id", "md5"), null, null, null, null, null).use { cursor ->
            val identifiers = mutableListOf<Identifier>()
            while (cursor.moveToNext()) {
                identifiers.add(Identifier(cursor.getString(0), cursor.getString(1)))
            }
            return identifiers
        }
    }

    /** Records that a user matches a deal. */
    fun insertDeal(identifierDeal: IdentifierDeal) {
        val values = ContentValues().apply {
            put("user_id", identifierDeal.userId)
            put("deal_id", identifierDeal.dealId)
        }
        // The pair is the primary key, so recording the same match twice leaves one row.
        writableDatabase.insertWithOnConflict(TABLE_IDENTIFIER_DEALS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Forgets that the user [userId] matches the deal [dealId]. */
    fun deleteDeal(userId: String, dealId: String) {
        // A pair that was never recorded deletes nothing.
        writableDatabase.delete(TABLE_IDENTIFIER_DEALS, "user_id = ? AND deal_id = ?", arrayOf(userId, dealId))
    }

    /**
     * Reads by position, so the cursor's projection must be BLOOM_FILTER_COLUMNS in that order.
     * The isNull checks keep NULL numeric columns as null instead of reading them as numbers.
     */
    private fun Cursor.toBloomFilterData() = BloomFilterData(
        getString(0),
        getString(1),
        getString(2),
        getString(3),
        if (isNull(4)) null else getInt(4),
        if (isNull(5)) null else getLong(5),
        getString(6),
        if (isNull(7)) null else getInt(7),
        if (isNull(8)) null else getLong(8),
        if (isNull(9)) null else getLong(9),
        if (isNull(10)) null else getDouble(10),
        getString(11)
    )

    companion object {
        // Raising it runs onUpgrade, which drops all data.
        private const val VERSION = 2
        private const val TABLE_SETTINGS = "settings"
        private const val TABLE_BLOOM_FILTERS = "bloom_filters"
        private const val TABLE_ENVELOPES = "envelopes"
        private const val TABLE_IDENTIFIERS = "identifiers"
        private const val TABLE_IDENTIFIER_DEALS = "identifier_deals"
        // toBloomFilterData reads by index in this order, so adding or moving a column means
        // changing both.
        private val BLOOM_FILTER_COLUMNS = arrayOf(
            "deal_id", "file_path", "deal_name", "status", "version", "expiry_date", "salt",
            "input_size", "size_in_bytes", "date_created", "accuracy", "creator"
        )
    }
}
