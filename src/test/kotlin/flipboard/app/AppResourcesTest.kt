/*
 * Checks that AppResources.string ids resolve through the application context: the
 * content-provider authority is a fixed value, and the share-file-provider authority equals the
 * flipboard.core.R string.
 */
package flipboard.app

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun pinnedIdsResolveToTheirResources() {
        val context: Context = RuntimeEnvironment.getApplication()
        assertEquals("flipboard.remoteservice.feeds", context.getString(AppResources.string.content_provider_authorities))
        assertEquals(context.getString(flipboard.core.R.string.share_file_provider_authorities),
            context.getString(AppResources.string.share_file_provider_authorities))
    }
}
