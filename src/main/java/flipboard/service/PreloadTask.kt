package flipboard.service

import Zc.l_2
import ad.c_2
import android.os.AsyncTask
import rxutil.wrap

/**
 * Runs on an AsyncTask worker thread so the blocking call stays off the main thread.
 */
internal class PreloadTask : AsyncTask<Any, Any, c_2>() {

     override fun doInBackground(vararg params: Any): c_2 {
         return l_2.F<Any>()
             .wrap().o0()
    }
}
