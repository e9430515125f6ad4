/*
 * Declares the database behind HistoryDao and offers one process-wide instance. It is built on the
 * first read of instance, from FlipboardManager's context and under the file name
 * web_domain_database; lazy's default synchronized mode builds it only once.
 */
package com.flipboard.customFeed

import androidx.room.RoomDatabase
import customfeed.HistoryDao
import flipboard.service.FlipboardManager

abstract class WebDomainHistoryDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        val instance: WebDomainHistoryDatabase get() = instanceLazy.value
        private val instanceLazy: Lazy<WebDomainHistoryDatabase> = lazy {
            androidx.room.Room
                .databaseBuilder(
                    FlipboardManager.instance.context,
                    WebDomainHistoryDatabase::class.java,
                    "web_domain_database"
                ).build()
        }
    }
}
