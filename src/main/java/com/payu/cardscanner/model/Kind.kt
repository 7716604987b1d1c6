/*
 * Three failure causes, each paired with a message in PUError.
 */
package com.payu.cardscanner.model

/**
 * What went wrong in a failed scan.
 */
enum class Kind {
    CameraSetup,
    PhotoProcessing,
    UserCancelled
}
