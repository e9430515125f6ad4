/*
 * Shows a TV home screen: onCreate builds a TvHomeView with this activity, uses its view as the
 * whole content, and the lifecycle callbacks forward pause and resume to it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.tv.home.TvHomeView

class FlipboardTvActivity : FlipboardActivity() {
    /**
     * Set only in onCreate; onPause and onResume assume it is already initialized.
     */
    private lateinit var flipboardTvPresenter: TvHomeView

    override fun getPageName(): String = "flipboard_tv_home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoRotate = false
        flipboardTvPresenter = TvHomeView(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        flipboardTvPresenter.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.onResume(null, null)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }
}
