/*
 * Gives the app one shared Room database of reading history. getInstance builds it lazily with the
 * app context, and viewHistoryDao hands out its DAO.
 */
package flipboard.history

import androidx.room.Room
import androidx.room.RoomDatabase
import flipboard.service.FlipboardManager
import viewhistory.ViewHistoryDao

/**
 * The on-device database of the reading history: one table, view_history, with the items the
 * user opened (see ViewHistoryEntity).
 */
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun viewHistoryDao(): ViewHistoryDao

    /** Deletes every row of every table. */
    fun k() = clearAllTables()

    companion object {
        const val DATABASE_NAME = "view_history.db"

        @Volatile
        private var instance: ViewHistoryDatabase? = null

        @JvmStatic
        fun getInstance(): ViewHistoryDatabase {
            // Double-checked locking: the volatile field lets most calls skip the lock, and the
            // second check inside the lock keeps two threads from building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(FlipboardManager.instance.appContext, DATABASE_NAME) { ViewHistoryDatabase_Impl() }
                    .build().also { instance = it }
            }
        }
    }
}
