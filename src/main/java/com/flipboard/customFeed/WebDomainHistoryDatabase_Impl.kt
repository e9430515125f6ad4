package com.flipboard.customFeed

import B3.z_2
import H3.p_2
import K3.b_2
import customfeed.HistoryDao
import kotlin.reflect.KClass

public class WebDomainHistoryDatabase_Impl : WebDomainHistoryDatabase() {
    private val historyDaoLazy: Lazy<HistoryDao> = lazy { HistoryDaoImpl(this) }

    protected override fun q(): z_2 {
        // Schema version 1; the two hashes let the stored schema be compared with the one this
        // code expects.
        return object : z_2(1, "46f27b5ff7b017bf388913f5b2ac15b6", "a08c5cee5ccddf1a8b8820518ba46ae1") {
            override fun a(connection: b_2) {
                K3.a_2.a(connection,
                    "CREATE TABLE IF NOT EXISTS `webdomain_history` (`domainSource` TEXT NOT NULL, `hit_count` INTEGER, PRIMARY KEY(`domainSource`))")
                K3.a_2.a(connection,
                    "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Row 42 records the identity hash so a later open can detect a schema mismatch.
                K3.a_2.a(connection,
                    "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46f27b5ff7b017bf388913f5b2ac15b6')")
            }

            override fun b(connection: b_2) {
                K3.a_2.a(connection, "DROP TABLE IF EXISTS `webdomain_history`")
            }

            override fun f(connection: b_2) {
            }

            override fun g(connection: b_2) {
                this@WebDomainHistoryDatabase_Impl.M(connection)
            }

            override fun h(connection: b_2) {
            }

            override fun i(connection: b_2) {
                H3.b_2.b(connection)
            }

            override fun j(connection: b_2): z_2.a_2 {
                val _columnsWebdomainHistory: MutableMap<String, p_2.a_2> = LinkedHashMap<String,
                        p_2.a_2>()
                _columnsWebdomainHistory.put("domainSource",
                    p_2.a_2("domainSource", "TEXT", true, 1, null, 1))
                _columnsWebdomainHistory.put("hit_count",
                    p_2.a_2("hit_count", "INTEGER", false, 0, null, 1))
                val _foreignKeysWebdomainHistory: MutableSet<p_2.c_2> = mutableSetOf<p_2.c_2>()
                val _indicesWebdomainHistory: MutableSet<p_2.d_2> = mutableSetOf<p_2.d_2>()
                val _infoWebdomainHistory: p_2 = p_2("webdomain_history",
                    _columnsWebdomainHistory, _foreignKeysWebdomainHistory, _indicesWebdomainHistory)
                val _existingWebdomainHistory: p_2 = p_2.e.a(connection, "webdomain_history")
                // Any difference in the webdomain_history table's columns, keys or indices from
                // the expected layout is reported as a failed check, with both layouts in the
                // message.
                if (!_infoWebdomainHistory.equals(_existingWebdomainHistory)) {
                    return z_2.a_2(false,
                        "webdomain_history(com.flipboard.customFeed.WebdomainHistoryEntity).\n Expected:\n" + _infoWebdomainHistory + "\n Found:\n" + _existingWebdomainHistory)
                }
                return z_2.a_2(true, null)
            }
        }
    }

    protected override fun p(): androidx.room.c_2 {
        val shadowTablesMap = mutableMapOf<String, String>()
        val viewTables = mutableMapOf<String, Set<String>>()
        return androidx.room.c_2(this, shadowTablesMap, viewTables, "webdomain_history")
    }

    /**
     * No auto-migrations are declared.
     */
    public override fun m(autoMigrationSpecs: Map<KClass<Any>, Any>): List<F3.a_2> {
        return ArrayList<F3.a_2>()
    }

    public override fun A(): Set<KClass<Any>> {
        return mutableSetOf<KClass<Any>>()
    }

    protected override fun C(): Map<KClass<*>, List<KClass<*>>> {
        val map = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // HistoryDao needs no type converters.
        map.put(HistoryDao::class, HistoryDaoImpl.getRequiredConverters())
        return map
    }

    public override fun historyDao(): HistoryDao = this@WebDomainHistoryDatabase_Impl.historyDaoLazy.value
}
