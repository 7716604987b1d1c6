/*
 * A failure report; as a data class it equals another with the same kind and message.
 */
package com.payu.cardscanner.model

data class PUError(val kind: Kind, val message: String)
