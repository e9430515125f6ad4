/*
 * Uses the base database access unchanged, passing the database through.
 */
package testmode

import app.database.DatabaseAccess
import com.selmemex.ats.database.AtsDatabase

internal class TestModeDatabaseRepository(databaseManager: AtsDatabase?) :
    DatabaseAccess(databaseManager)
