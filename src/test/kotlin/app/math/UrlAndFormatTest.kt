/*
 * Checks three things. Deflated data must inflate back byte for byte. Extension and host
 * extraction must ignore query, port and case. Formatting must expand arguments and %% escapes.
 */
package app.math

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
class UrlAndFormatTest {
    @Test
    fun deflatedStateInflatesBack() {
        // Repeating the JSON 50 times gives repetitive input. inflate must fill exactly state.size
        // bytes of a buffer that size.
        val state = "{\"revision\":3,\"sections\":[\"auth/flipboard/coverstories\"]}".repeat(50).toByteArray()
        val inflater = Inflater().apply { setInput(UrlUtils.deflate(state)) }
        val out = ByteArray(state.size)
        assertEquals(state.size, inflater.inflate(out))
        assertArrayEquals(state, out)
    }

    @Test
    fun extensionIgnoresQueryAndDotsBeforeTheLastSlash() {
        assertEquals("jpg", UrlUtils.extractExtension("https://img.example/a/photo.JPG?w=200&x=1.5"))
        assertNull(UrlUtils.extractExtension("https://img.example/a.b/photo"))
        assertEquals("example.com", UrlUtils.extractHost("https://Example.com:8080/path"))
    }

    @Test
    fun formatsArgumentsAndKeepsPlainTextVerbatim() {
        assertEquals("Ann flipped 3 stories", StringFormatter.format("%s flipped %d stories", "Ann", 3))
        assertEquals("100%", StringFormatter.format("%d%%", 100))
        // With no arguments the text comes back unchanged, so %% stays doubled.
        assertEquals("50%% off", StringFormatter.format("50%% off"))
    }
}
