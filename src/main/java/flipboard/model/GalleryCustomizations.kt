/*
 * One entry of galleryLayout, holding an optional list of Float frame values.
 */
package flipboard.model

import flipboard.json.JsonObject2

class GalleryCustomizations(val frame: List<Float>?) : JsonObject2()
