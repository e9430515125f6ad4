package com.flipboard.customFeed

import B3.v_2
import customfeed.HistoryDao
import flipboard.service.FlipboardManager

abstract class WebDomainHistoryDatabase : v_2() {
    abstract fun historyDao(): HistoryDao

    companion object {
        /**
         * Built once on first access and shared by every caller afterwards.
         */
        val instance: WebDomainHistoryDatabase get() = instanceLazy.value
        private val instanceLazy: Lazy<WebDomainHistoryDatabase> = lazy {
            // Reads FlipboardManager.instance.context, so that instance must exist before the
            // database is first touched.
            B3.p_2
                .a(
                    FlipboardManager.instance.context,
                    WebDomainHistoryDatabase::class.java,
                    "web_domain_database"
                ).d()
        }
    }
}
