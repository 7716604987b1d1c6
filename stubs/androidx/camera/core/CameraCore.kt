// Stand-in for CameraX's camera-core (no camera exists on the host): only what CardScannerActivity
// calls, binary-compatible with camera-core 1.6.1. It keeps what the screen sets for the host to read.
package androidx.camera.core

import android.media.Image
import android.util.Size
import java.util.concurrent.Executor

interface Camera

abstract class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor(val targetResolution: Size?, val backpressureStrategy: Int) : UseCase() {
    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    /**
     * Only stores the executor and analyzer for host/BackCamera to read; unlike CameraX, it never
     * delivers frames by itself.
     */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var targetResolution: Size? = null
        private var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST

        fun setTargetResolution(resolution: Size) = apply { targetResolution = resolution }

        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }

        fun build() = ImageAnalysis(targetResolution, backpressureStrategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy {
    val image: Image?
    val imageInfo: ImageInfo
    fun close()
}
