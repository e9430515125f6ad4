/*
 * Opens the SQLite file "users-v6.db" at the version passed in, and on first creation builds the
 * accounts, sections and userstate tables plus the magazines table. On upgrade, one branch chosen
 * by the old version applies every change that version lacks, so versions are not stepped through
 * one at a time. The magazines table name comes from the caller and is spliced straight into the
 * SQL after CREATE TABLE.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import crash.reportException
import flipboard.util.FlipLog

internal class UsersDatabaseHelper(version: Int, private val magazinesTable: String, context: Context) : SQLiteOpenHelper(context, "users-v6.db", null, version) {

    /**
     * Runs only when the database file does not yet exist. The sections and accounts tables
     * created here already carry the metaData and descriptor columns that onUpgrade adds to older
     * databases.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $magazinesTable")
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    public override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Exactly one branch runs. For example, an old version of 5 runs only the 5 branch, which
        // adds both descriptor columns, creates magazines and drops boards. Any other old version
        // leaves the schema untouched.
        when (oldVersion) {
            // Version 4 has neither metaData nor descriptor on either table. A failing ALTER here
            // is not caught, so it propagates out of onUpgrade.
            4 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added metaData BLOBs to accounts and sections")
                }

                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to sections")
                }

                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }

                // A failure to create the magazines table is reported and swallowed, so the boards
                // table is still dropped afterwards.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.mainLog.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    reportException(e)
                }

                // IF EXISTS lets this run whether or not a boards table is present.
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            5 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to sections")
                }

                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }

                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.mainLog.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    reportException(e)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Version 6 already has sections.descriptor, so only the accounts column is added.
            6 -> {
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLog.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }


                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.mainLog.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    reportException(e)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Version 7 already has both descriptor columns and only needs the magazines table and
            // the boards cleanup.
            7 -> {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.mainLog.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    reportException(e)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Versions 8 and 9 need only the boards table removed.
            8, 9 -> {
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
        }
    }
}
