package app.database

/**
 * Keeps the manager passed in; this class never creates one itself.
 */
class DatabaseAccess(private val databaseManager: com.selmemex.ats.database.a_2)
