/*
 * Supplies the concrete WebDomainHistoryDatabase. Its open delegate creates, drops and checks the
 * webdomain_history table plus room_master_table. Its invalidation tracker watches
 * webdomain_history, and historyDao hands out a single HistoryDaoImpl. The identity hash written
 * into room_master_table is the same string given to the delegate as schema version 1.
 */
package com.flipboard.customFeed

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import customfeed.HistoryDao
import kotlin.reflect.KClass

public class WebDomainHistoryDatabase_Impl : WebDomainHistoryDatabase() {
    /**
     * The DAO is built on the first historyDao call and shared by every later call.
     */
    private val historyDaoLazy: Lazy<HistoryDao> = lazy { HistoryDaoImpl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        return object : RoomOpenDelegate(1, "46f27b5ff7b017bf388913f5b2ac15b6", "a0db85c35ef37c29217e14a4ef65bfc2") {
            override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS `webdomain_history` (`domainSource` TEXT NOT NULL, `hit_count` INTEGER, PRIMARY KEY(`domainSource`))")
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // The fixed id keeps room_master_table at a single row, because the replace
                // overwrites it.
                connection.execSQL(
                    "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46f27b5ff7b017bf388913f5b2ac15b6')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `webdomain_history`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Invalidation tracking starts on each opened connection.
                this@WebDomainHistoryDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                androidx.room.util.dropFtsSyncTriggers(connection)
            }

            /**
             * The expected table has domainSource as TEXT NOT NULL at primary-key position 1 and
             * hit_count as a nullable INTEGER outside the key, with no foreign keys or indices. It
             * is compared with the table read from disk. Any difference, such as hit_count being
             * NOT NULL on disk, fails with a message that shows both.
             */
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsWebdomainHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap<String,
                        TableInfo.Column>()
                _columnsWebdomainHistory.put("domainSource",
                    TableInfo.Column("domainSource", "TEXT", true, 1, null, 1))
                _columnsWebdomainHistory.put("hit_count",
                    TableInfo.Column("hit_count", "INTEGER", false, 0, null, 1))
                val _foreignKeysWebdomainHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesWebdomainHistory: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                val _infoWebdomainHistory: TableInfo = TableInfo("webdomain_history",
                    _columnsWebdomainHistory, _foreignKeysWebdomainHistory, _indicesWebdomainHistory)
                val _existingWebdomainHistory: TableInfo = TableInfo.read(connection, "webdomain_history")
                if (!_infoWebdomainHistory.equals(_existingWebdomainHistory)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        "webdomain_history(com.flipboard.customFeed.WebdomainHistoryEntity).\n Expected:\n" + _infoWebdomainHistory + "\n Found:\n" + _existingWebdomainHistory)
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
    }

    protected override fun createInvalidationTracker(): androidx.room.InvalidationTracker {
        val shadowTablesMap = mutableMapOf<String, String>()
        val viewTables = mutableMapOf<String, Set<String>>()
        // Only webdomain_history is tracked, and there are no shadow or view tables to map.
        return androidx.room.InvalidationTracker(this, shadowTablesMap, viewTables, "webdomain_history")
    }

    /**
     * Empties the webdomain_history table.
     */
    public override fun clearAllTables() {
        // False is passed because the table has no foreign keys.
        super.performClear(false, "webdomain_history")
    }

    /**
     * There are no auto-migrations at version 1.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec>): List<androidx.room.migration.Migration> {
        return ArrayList<androidx.room.migration.Migration>()
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out androidx.room.migration.AutoMigrationSpec>> {
        return mutableSetOf<KClass<out androidx.room.migration.AutoMigrationSpec>>()
    }

    /**
     * HistoryDao is mapped to its empty converter list.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val map = mutableMapOf<KClass<*>, List<KClass<*>>>()
        map.put(HistoryDao::class, HistoryDaoImpl.getRequiredConverters())
        return map
    }

    public override fun historyDao(): HistoryDao = this@WebDomainHistoryDatabase_Impl.historyDaoLazy.value
}
