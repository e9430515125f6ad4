/*
 * A serializable page with a title, texts, and light and dark images.
 */
package flipboard.model

import java.io.Serializable

data class UserCommsPage(
    val id: String,
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val image: Image?,
    val darkImage: Image?
): Serializable
