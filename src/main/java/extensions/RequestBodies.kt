package extensions

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** This JSON text as a request body of type application/json (UTF-8). */
fun String.toJsonRequestBody(): RequestBody = toRequestBody("application/json; charset=utf-8".toMediaType())
