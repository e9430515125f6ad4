package com.selmemex.ats.model

/** A user identifier kept for deal matching: the user's id and the MD5 hash of the user's e-mail. */
data class Identifier(
    val userId: String,
    val md5: String?
)
