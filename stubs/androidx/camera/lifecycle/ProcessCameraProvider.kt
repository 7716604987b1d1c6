// Stand-in for CameraX's ProcessCameraProvider (no camera exists on the host): it opens no camera
// and keeps what is bound, so that host/BackCamera can hand frames to the bound analyzers.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val app: Context) {
    class Binding(val owner: LifecycleOwner, val cameraSelector: CameraSelector, val useCases: List<UseCase>)

    val bindings = mutableListOf<Binding>()

    /**
     * Only records the binding; unlike CameraX, it opens no camera and never unbinds when the
     * owner is destroyed.
     */
    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        bindings += Binding(owner, cameraSelector, useCases.toList())
        return object : Camera {}
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        /** One provider for the application, completed at once. */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext
            val provider = instance?.takeIf { it.app === app } ?: ProcessCameraProvider(app).also { instance = it }
            return ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }
        }
    }
}
