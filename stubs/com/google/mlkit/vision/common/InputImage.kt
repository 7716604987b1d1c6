// Stand-in for ML Kit's InputImage: it keeps the camera frame for the stand-in text recognizer.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    companion object {
        /**
         * Ignores rotationDegrees, which ML Kit's InputImage records.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
