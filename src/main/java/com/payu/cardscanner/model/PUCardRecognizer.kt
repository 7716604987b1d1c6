/*
 * A mutable holder for the number, expiry month and expiry year, each null until read; the tests
 * show the year text keeping its leading slash.
 */
package com.payu.cardscanner.model

/**
 * What has been read of a card so far; a successful scan hands it to the listener.
 */
class PUCardRecognizer {
    var number: PUTextRecognizer? = null
    var expiryMonth: PUTextRecognizer? = null
    var expiryYear: PUTextRecognizer? = null
}
