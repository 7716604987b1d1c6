package com.payu.cardscanner.model

/**
 * A piece of card text, with how sure the scanner is of it.
 */
class PUTextRecognizer(val text: String, var confidence: PUTextConfidence)
