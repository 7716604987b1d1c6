// Stand-in for the device's back camera with a card held in front of it: the host side of the
// camera stand-ins. No camera exists on the host.
package host

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** A camera frame that shows a card's printed lines; null lines make a corrupt frame. */
class CardFrame(val printedLines: List<String>?) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = 720
    override fun getHeight() = 1488
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * No planes, unlike a real YUV_420_888 image, which has three.
     */
    override fun getPlanes() = emptyArray<Plane>()
    override fun close() {}
}

class FrameProxy(override val image: Image) : ImageProxy {
    var closed = false
        private set

    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    /**
     * Only raises the flag, whereas CameraX's ImageProxy also closes its image.
     */
    override fun close() {
        closed = true
    }
}

object BackCamera {
    /**
     * Hands [frame] to each analyzer bound through the app's camera provider, on that analyzer's
     * executor, waits for them, then runs what they posted to the main thread. Gives the proxies.
     */
    fun show(context: Context, frame: CardFrame): List<FrameProxy> {
        val analyses = ProcessCameraProvider.getInstance(context).get().bindings
            .flatMap { it.useCases }.filterIsInstance<ImageAnalysis>().filter { it.analyzer != null }
        val done = CountDownLatch(analyses.size)
        val proxies = analyses.map { analysis ->
            FrameProxy(frame).also { proxy ->
                analysis.executor!!.execute {
                    try {
                        analysis.analyzer!!.analyze(proxy)
                    } finally {
                        done.countDown()
                    }
                }
            }
        }
        done.await()
        shadowOf(Looper.getMainLooper()).idle()
        return proxies
    }
}
