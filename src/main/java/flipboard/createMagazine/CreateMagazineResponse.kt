package flipboard.createMagazine

import flipboard.model.FlapObjectResult
import flipboard.model.Magazine

/** The server's answer to creating a magazine: the new magazine, when it was made. */
class CreateMagazineResponse(val magazine: Magazine? = null) : FlapObjectResult<Any>()
