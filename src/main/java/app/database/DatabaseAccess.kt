/*
 * Declares an open class that keeps an optional database manager private.
 */
package app.database

open class DatabaseAccess(private val databaseManager: com.selmemex.ats.database.AtsDatabase?)
