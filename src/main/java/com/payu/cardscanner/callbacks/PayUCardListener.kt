/*
 * The callback pair through which a scan ends, either with the card read or with a PUError.
 */
package com.payu.cardscanner.callbacks

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

/**
 * Implemented by the calling app and handed to PayU.openScanner.
 */
interface PayUCardListener {
    fun onSuccess(cardRecognizer: PUCardRecognizer)
    fun onFailure(error: PUError)
}
