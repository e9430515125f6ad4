/*
 * AsyncTask whose background work subscribes to an empty Observable after wrap and returns the
 * resulting Disposable as its result.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import android.os.AsyncTask
import rxutil.wrap

internal class PreloadTask : AsyncTask<Any, Any, Disposable>() {

     override fun doInBackground(vararg params: Any): Disposable {
         return Observable.empty<Any>()
             .wrap().subscribe()
    }
}
