/*
 * Implements the database by hand. The open delegate creates, drops and validates the view_history
 * table at schema version 1, the invalidation tracker watches that table, and the DAO is created
 * once on first use. CREATE_TABLE and the columns checked in onValidateSchema describe the same
 * schema and have to be changed together.
 */
package flipboard.history

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import viewhistory.ViewHistoryDao

/**
 * The Room implementation of ViewHistoryDatabase (the code Room's annotation processor would
 * write): the view_history table's schema, its creation and checking, and the DAO.
 */
class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {
    /**
     * lazy is synchronized by default, so concurrent first calls of viewHistoryDao still get a
     * single ViewHistoryDaoImpl.
     */
    private val _viewHistoryDao: Lazy<ViewHistoryDao> = lazy { ViewHistoryDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 1; the same hash is given as both identity hashes.
        return object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL(CREATE_TABLE)
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Records the schema's identity hash in Room's master table.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // Drops view_history, the only table of this schema.
                connection.execSQL("DROP TABLE IF EXISTS `view_history`")
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                // Starts tracking changes on this connection, so observers of view_history hear
                // about writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {}

            override fun onPostMigrate(connection: SQLiteConnection) {}

            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                // Each column is given as name, SQL type, not-null, primary key position (0 for
                // none) and default. Only id is the key, at position 1, and title, publisher_name
                // and domain_name may be null, matching CREATE_TABLE.
                val columns = linkedMapOf(
                    "id" to TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                    "time_viewed" to TableInfo.Column("time_viewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    "valid_item" to TableInfo.Column("valid_item", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    "title" to TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    "publisher_name" to TableInfo.Column("publisher_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    "domain_name" to TableInfo.Column("domain_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    "item_type" to TableInfo.Column("item_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                )
                val expected = TableInfo("view_history", columns, mutableSetOf(), mutableSetOf())
                val existing = TableInfo.read(connection, "view_history")
                // Any difference in columns, types, nullability or key makes this fail, with both
                // schemas in the message.
                if (expected != existing) {
                    return ValidationResult(false, "view_history(flipboard.history.ViewHistoryEntity).\n Expected:\n$expected\n Found:\n$existing")
                }
                return ValidationResult(true, null)
            }
        }
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Tracks the one table and no views.
        return InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "view_history")
    }

    override fun clearAllTables() {
        // Empties view_history; this is what ViewHistoryDatabase.k ends up calling.
        performClear(false, "view_history")
    }

    override fun viewHistoryDao(): ViewHistoryDao = _viewHistoryDao.value

    private companion object {
        const val IDENTITY_HASH = "b7c1f0e6a2d94c5e8f3a1d2c4b6e8f90"
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, " +
            "`valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))"
    }
}
