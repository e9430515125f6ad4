/*
 * Lets the coordinator start any method and route activity results to it. A true from
 * handleActivityResult marks the result as handled and ends the coordinator's search.
 */
package app.sso

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity

interface SignInProvider {
    fun startSignIn(activity: ComponentActivity)
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
