/*
 * Runs the view-history table's SQL by hand: one insert that replaces on conflict, and two
 * time-bounded, newest-first queries, one of which also filters by text. Each query prepares its
 * statement, binds arguments in placeholder order and looks up column indexes by name once. It
 * then steps through the rows building one entity per row and closes the statement in finally.
 * Reads run read-only without a transaction, while the insert runs writable inside one.
 */
package flipboard.history

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import flipboard.model.FeedItem
import app.feed.data.FeedItem2
import java.util.ArrayList
import kotlin.reflect.KClass
import viewhistory.HistoryConverters
import viewhistory.ViewHistoryDao

class ViewHistoryDaoImpl(
    private val __db: RoomDatabase
) : ViewHistoryDao {
    /**
     * One converter instance serves both queries and the insert adapter, so reads decode with
     * toValidItem what the insert wrote with fromValidItem.
     */
    private val __converters: HistoryConverters = HistoryConverters()

    /**
     * Assigned in the init block below; it holds the insert SQL and the binding of an entity's
     * seven fields.
     */
    private val __insertionAdapter: EntityInsertAdapter<ViewHistoryEntity>

    /**
     * Writes through the insert adapter inside a writable transaction and returns the row id the
     * insert produced.
     */
    override suspend fun insertHistory(historyEntity: ViewHistoryEntity): Long =
        androidx.room.util.performSuspending(__db, false, true) { _connection ->
            val _tmp: Long = __insertionAdapter.insertAndReturnId(_connection, historyEntity)
            _tmp
        }

    /**
     * Returns up to limit rows whose title, publisher name or domain name contains searchString
     * and whose time lies on one side of timeViewed, newest first; isNewerThan picks the side.
     */
    override suspend fun searchHistory(
        timeViewed: Long,
        isNewerThan: Boolean,
        searchString: String,
        limit: Int
    ): List<ViewHistoryEntity> {
        // Each LIKE test wraps the same text in wildcards, so an empty searchString matches any
        // row with at least one of those columns non-null, and a % or _ inside it acts as a
        // wildcard too. The CASE picks the comparison from a 0/1 flag: with isNewerThan false and
        // timeViewed 5000, only rows viewed before 5000 qualify.
        val _sql: String =
            """
        |
        |        select * from view_history 
        |        where (title like '%' || ? || '%' OR publisher_name like '%' || ? || '%' OR domain_name like '%' || ? || '%') 
        |        AND (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) 
        |        order by time_viewed desc limit ?
        |    
        """.trimMargin()
        return androidx.room.util.performSuspending(__db, true, false) { _connection ->
            val _stmt: androidx.sqlite.SQLiteStatement = _connection.prepare(_sql)
            try {
                // Bind order must follow the placeholders: the text three times, then the flag,
                // then timeViewed twice (once per CASE branch), then the limit.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, searchString)
                _argIndex = 2
                _stmt.bindText(_argIndex, searchString)
                _argIndex = 3
                _stmt.bindText(_argIndex, searchString)
                _argIndex = 4
                // SQLite has no boolean type, so the flag is bound as 1 or 0 for the CASE test.
                val _tmp: Long = if (isNewerThan) 1L else 0L
                _stmt.bindLong(_argIndex, _tmp)
                _argIndex = 5
                _stmt.bindLong(_argIndex, timeViewed)
                _argIndex = 6
                _stmt.bindLong(_argIndex, timeViewed)
                _argIndex = 7
                _stmt.bindLong(_argIndex, limit.toLong())
                // Indexes are found by column name once before the loop, so the reads below do not
                // depend on the column order of select *; a missing column throws here.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimeViewed: Int = getColumnIndexOrThrow(_stmt, "time_viewed")
                val _columnIndexOfValidItem: Int = getColumnIndexOrThrow(_stmt,
                        "valid_item")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt,
                        "title")
                val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt,
                        "publisher_name")
                val _columnIndexOfDomainName: Int = getColumnIndexOrThrow(_stmt,
                        "domain_name")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt,
                        "item_type")
                val _result: MutableList<ViewHistoryEntity> =
                        ArrayList<ViewHistoryEntity>()
                while (_stmt.step()) {
                    val _item: ViewHistoryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTimeViewedSeconds: Long
                    _tmpTimeViewedSeconds = _stmt.getLong(_columnIndexOfTimeViewed)
                    val _tmpValidItem: FeedItem2<FeedItem>
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfValidItem)
                    // The stored item is text and is decoded through the converter for each row;
                    // id, time_viewed, valid_item and item_type are read without null checks.
                    _tmpValidItem = __converters.toValidItem(_tmp_1)
                    // title, publisher_name and domain_name may be NULL, so each is checked first
                    // and left as Kotlin null.
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpPublisherName: String?
                    if (_stmt.isNull(_columnIndexOfPublisherName)) {
                        _tmpPublisherName = null
                    } else {
                        _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
                    }
                    val _tmpDomainName: String?
                    if (_stmt.isNull(_columnIndexOfDomainName)) {
                        _tmpDomainName = null
                    } else {
                        _tmpDomainName = _stmt.getText(_columnIndexOfDomainName)
                    }
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    _item = ViewHistoryEntity(_tmpId, _tmpTimeViewedSeconds, _tmpValidItem, _tmpTitle,
                        _tmpPublisherName, _tmpDomainName, _tmpType)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same time window and ordering as searchHistory, without the text filter. For example,
     * isNewerThan true, timeViewed 5000 and limit 20 give up to 20 rows viewed after 5000, newest
     * first.
     */
    override suspend fun getRecentHistory(
        timeViewed: Long,
        isNewerThan: Boolean,
        limit: Int
    ): List<ViewHistoryEntity> {
        val _sql: String =
            """
        |
        |        select * from view_history
        |        where (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) 
        |        order by time_viewed desc limit ? 
        |    
        """.trimMargin()
        return androidx.room.util.performSuspending(__db, true, false) { _connection ->
            val _stmt: androidx.sqlite.SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Placeholders here are flag, timeViewed, timeViewed and limit, so the flag takes
                // index 1 instead of 4.
                val _tmp: Long = if (isNewerThan) 1L else 0L
                _stmt.bindLong(_argIndex, _tmp)
                _argIndex = 2
                _stmt.bindLong(_argIndex, timeViewed)
                _argIndex = 3
                _stmt.bindLong(_argIndex, timeViewed)
                _argIndex = 4
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimeViewed: Int = getColumnIndexOrThrow(_stmt, "time_viewed")
                val _columnIndexOfValidItem: Int = getColumnIndexOrThrow(_stmt,
                        "valid_item")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt,
                        "title")
                val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt,
                        "publisher_name")
                val _columnIndexOfDomainName: Int = getColumnIndexOrThrow(_stmt,
                        "domain_name")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt,
                        "item_type")
                val _result: MutableList<ViewHistoryEntity> =
                        ArrayList<ViewHistoryEntity>()
                // Row decoding matches searchHistory field for field.
                while (_stmt.step()) {
                    val _item: ViewHistoryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTimeViewedSeconds: Long
                    _tmpTimeViewedSeconds = _stmt.getLong(_columnIndexOfTimeViewed)
                    val _tmpValidItem: FeedItem2<FeedItem>
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfValidItem)
                    _tmpValidItem = __converters.toValidItem(_tmp_1)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpPublisherName: String?
                    if (_stmt.isNull(_columnIndexOfPublisherName)) {
                        _tmpPublisherName = null
                    } else {
                        _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
                    }
                    val _tmpDomainName: String?
                    if (_stmt.isNull(_columnIndexOfDomainName)) {
                        _tmpDomainName = null
                    } else {
                        _tmpDomainName = _stmt.getText(_columnIndexOfDomainName)
                    }
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    _item = ViewHistoryEntity(_tmpId, _tmpTimeViewedSeconds, _tmpValidItem, _tmpTitle,
                        _tmpPublisherName, _tmpDomainName, _tmpType)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    init {
        // Assigned here because the property is declared without a value; the anonymous adapter
        // reads __converters only when it binds.
        this.__insertionAdapter = object : EntityInsertAdapter<ViewHistoryEntity>() {
            // OR REPLACE means that when a row conflicts with an existing row's unique key, the
            // old row is replaced instead of the insert failing.
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`,`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)"

            // Positions follow the column list above: 1 id, 2 time_viewed, 3 encoded item, 4 to 6
            // the optional text fields, 7 item_type.
            override fun bind(statement: androidx.sqlite.SQLiteStatement, entity: ViewHistoryEntity) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.timeViewedSeconds)
                val _tmp: String = __converters.fromValidItem(entity.validItem)
                statement.bindText(3, _tmp)
                val _tmpTitle: String? = entity.title
                // Null optional fields are bound as SQL NULL, so the read side's isNull checks
                // turn them back into null.
                if (_tmpTitle == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpTitle)
                }
                val _tmpPublisherName: String? = entity.publisherName
                if (_tmpPublisherName == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpPublisherName)
                }
                val _tmpDomainName: String? = entity.domainName
                if (_tmpDomainName == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpDomainName)
                }
                statement.bindText(7, entity.type)
            }
        }
    }

    public companion object {
        /**
         * Reports no extra converter classes for this DAO.
         */
        public fun `getConverterList`(): List<KClass<*>> = emptyList()
    }
}
