/*
 * Constants carry no data; callers decide by which one they hold.
 */
package com.selmemex.ats.model

/**
 * How complete the deal ids on the device are: all of them, some, none because the device is
 * offline, or none because of an error.
 */
enum class DealIDStatus {
    FULL,
    PARTIAL,
    OFFLINE,
    ERROR
}
