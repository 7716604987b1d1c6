// Stand-in for CameraX's PreviewView: a plain view that the layout inflates; its surface provider
// takes the preview's surface requests and shows nothing, since no camera exists on the host.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Ignores surface requests, which CameraX's PreviewView would render into.
     */
    val surfaceProvider = Preview.SurfaceProvider { }
}
