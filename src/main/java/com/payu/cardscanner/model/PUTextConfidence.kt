/*
 * Two levels of certainty; in the tests a value read once is LOW and one read repeatedly is HIGH.
 */
package com.payu.cardscanner.model

enum class PUTextConfidence {
    LOW,
    HIGH
}
