/*
 * Holds the string keys for the fields of a weight reading: status, gross, tare and net weight,
 * zero, unit and mode.
 */
package com.evbelor.daily.task

object WeightInfoKey {
    const val status = "status"
    const val grossWeight = "grossWeight"
    const val tareWeight = "tareWeight"
    const val netWeight = "netWeight"
    const val zero = "zero"
    const val unit = "unit"
    const val mode = "mode"
}
