/*
 * Two visibility values whose key serves as both the Gson name and the toString result.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName as ApiKey

enum class MagazineVisibility(
    val key: String
) {
    @ApiKey("public")
    publicMagazine("public"),

    @ApiKey("private")
    privateMagazine("private");

    override fun toString(): String = key
}
