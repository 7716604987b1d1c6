/*
 * Drives CardScannerActivity under Robolectric the way an app and Android would: a plain Activity
 * calls PayU.openScanner, and the scanner is built from the intent it starts. The CameraX and ML
 * Kit classes come from the stubs. Every callback lands in results, so each test checks both what
 * was reported and whether the screen is finishing. Permission answers are replayed through
 * internalCallDispatchActivityResult, and camera setup is inspected through what
 * ProcessCameraProvider recorded. Card scanning pushes CardFrames through BackCamera.show, with
 * the expiry clock fixed at December 2026.
 */
package com.payu.cardscanner

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Looper
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.card.scanner.util.ExpiryValidator
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.Kind
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.cardscanner.model.PUTextConfidence
import host.BackCamera
import host.CardFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CardScannerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds callbacks in call order; tests compare it with whole lists, so one entry proves
     * exactly one callback.
     */
    private val results = mutableListOf<Any>()
    /**
     * A single instance, so a test can check by identity that PayU kept this very listener.
     */
    private val listener = object : PayUCardListener {
        override fun onSuccess(cardRecognizer: PUCardRecognizer) {
            results += cardRecognizer
        }

        override fun onFailure(error: PUError) {
            results += error
        }
    }

    @Before
    fun december2026() {
        ExpiryValidator.currentYear = 26
        ExpiryValidator.currentMonth = 12
    }

    /** As an app and Android do it: the app's screen opens the scanner, Android starts the intent. */
    private fun openScanner(granted: Boolean = true, earlier: PayUCardListener? = null): CardScannerActivity {
        // The permission state is set before the screen exists, so the screen's setup already sees
        // it.
        if (granted) shadowOf(app).grantPermissions(CAMERA) else shadowOf(app).denyPermissions(CAMERA)
        val appScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An earlier listener, when one is given, is registered first so the next call can be
        // shown to replace it.
        earlier?.let { PayU.openScanner(appScreen, it) }
        PayU.openScanner(appScreen, listener)
        // Robolectric records started intents instead of launching them, so the scanner is built
        // from the recorded intent.
        val intent = shadowOf(appScreen).nextStartedActivity
        assertEquals(CardScannerActivity::class.java.name, intent.component!!.className)
        // idle() runs whatever the setup posted to the main looper before the test looks.
        return Robolectric.buildActivity(CardScannerActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the failure list exactly as results would hold it, with the message resolved from the
     * string resource.
     */
    private fun failure(kind: Kind, message: Int) = listOf(PUError(kind, app.getString(message)))

    /** Answers the screen's CAMERA request as Android does. */
    private fun answer(scanner: CardScannerActivity, result: Int) = shadowOf(scanner).internalCallDispatchActivityResult(
        "@android:requestPermissions:", 100, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
    )

    private fun assertBackCameraBound(scanner: CardScannerActivity) {
        // Bindings build up in the application's single provider, so the lookup is by owner
        // identity, and single() fails if this screen bound no camera or bound more than once.
        val binding = ProcessCameraProvider.getInstance(scanner).get().bindings.single { it.owner === scanner }
        assertEquals(CameraSelector.LENS_FACING_BACK, binding.cameraSelector.lensFacing)
        val preview = binding.useCases.filterIsInstance<Preview>().single()
        assertSame(scanner.findViewById<PreviewView>(R.id.previewView).surfaceProvider, preview.surfaceProvider)
        val analysis = binding.useCases.filterIsInstance<ImageAnalysis>().single()
        // This matches the 720 by 1488 size of a CardFrame.
        assertEquals(Size(720, 1488), analysis.targetResolution)
        assertEquals(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST, analysis.backpressureStrategy)
        assertNotNull(analysis.analyzer)
    }

    @Test
    fun openScannerStartsTheScreenAndTheLatestListenerIsKept() {
        // The earlier listener delegates to listener but is a distinct object, so the assertSame
        // below proves the second registration replaced it.
        val scanner = openScanner(earlier = object : PayUCardListener by listener {})
        assertNotNull(scanner.findViewById<PreviewView>(R.id.previewView))
        assertNotNull(scanner.findViewById<SurfaceView>(R.id.surfaceView))
        // PayU keeps the listener in a field shared across calls.
        assertSame(listener, PayU.payUCardListener)
    }

    @Test
    fun backCameraIsBoundWhenCameraIsGrantedAtStartOrWhenAsked() {
        // With the permission granted at setup, the camera is bound without any request.
        assertBackCameraBound(openScanner(granted = true))

        val asked = openScanner(granted = false)
        // Denied at setup, the screen asks for CAMERA with request code 100, the same code that
        // answer() replies to.
        assertEquals(100, shadowOf(asked).lastRequestedPermission.requestCode)
        // Both the app's permission state and the dispatched result say granted, as on a device
        // once the user agrees.
        shadowOf(app).grantPermissions(CAMERA)
        answer(asked, PERMISSION_GRANTED)
        idle()
        assertBackCameraBound(asked)
    }

    @Test
    fun refusedWithRationaleShowsADialogThatAsksAgainOrFails() {
        val scanner = openScanner(granted = false)
        // With rationale allowed, a refusal brings up a dialog instead of failing.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        answer(scanner, PERMISSION_DENIED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.error_camera_permission_required), shadowOf(dialog).message)
        // Kept so the dialog's new request can be told apart from the first one by identity.
        val firstRequest = shadowOf(scanner).lastRequestedPermission
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotSame(firstRequest, shadowOf(scanner).lastRequestedPermission)
        assertEquals(100, shadowOf(scanner).lastRequestedPermission.requestCode)
        // Asking again reports nothing to the listener.
        assertTrue(results.isEmpty())

        answer(scanner, PERMISSION_DENIED)
        // The negative button on the second dialog gives up, which brings one CameraSetup failure
        // and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(failure(Kind.CameraSetup, R.string.error_camera_permission_required), results)
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun refusedForGoodOrInterruptedFailsAndCloses() {
        val scanner = openScanner(granted = false)
        // With no rationale, the default, the refusal counts as final, so the message points to
        // the settings and the screen finishes at once.
        answer(scanner, PERMISSION_DENIED)
        assertEquals(failure(Kind.CameraSetup, R.string.error_enable_permissions_from_settings), results)
        assertTrue(scanner.isFinishing)

        // An interrupted request comes back with no results.
        val interrupted = openScanner(granted = false)
        // Null data mimics a request that was cut off before the user answered.
        shadowOf(interrupted).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, null)
        assertTrue(interrupted.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun surfaceChangedClearsItAndDrawsTheGuideRectangle() {
        val scanner = openScanner()
        // The preview is laid out at 1080 by 1920; the expected guide rectangle is worked out from
        // these sizes.
        scanner.findViewById<PreviewView>(R.id.previewView).layout(0, 0, 1080, 1920)
        // The bitmap is filled red first, so the transparent checks prove that surfaceChanged
        // cleared the canvas.
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val canvas = Canvas(bitmap)
        var posted: Any? = null
        // A proxy SurfaceHolder hands out the bitmap's canvas and records what is posted back;
        // every other method returns null.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
            when (method.name) {
                "lockCanvas" -> canvas
                "unlockCanvasAndPost" -> null.also { posted = args[0] }
                else -> null
            }
        } as SurfaceHolder
        // The surface size passed is 1 by 1, so the 1026-wide rectangle can only come from the
        // preview view's layout.
        scanner.surfaceChanged(holder, PixelFormat.TRANSPARENT, 1, 1)

        assertSame(canvas, posted)
        // 95% of 1080 is 1026 wide and 684 tall, centred: left 27, right 1053, top 618, bottom 1302.
        val guide = app.getColor(R.color.canvas_rect_color)
        // 684 is two thirds of 1026, and (1920 − 684) / 2 = 618; each point lies on one edge,
        // halfway along the other axis.
        for ((x, y) in listOf(27 to 960, 1053 to 960, 540 to 618, 540 to 1302)) {
            assertEquals(guide, bitmap.getPixel(x, y))
        }
        // The centre and the margin left of the rectangle are both transparent, so only an outline
        // was drawn on the cleared canvas.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(540, 960))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 960))
    }

    @Test
    fun cardHeldInFrontIsReportedOnceItsNumberAndExpiryAreRead() {
        val scanner = openScanner()
        // Each card is shown for two frames, since a number is confirmed only on its second
        // sighting.
        fun hold(vararg lines: String) = repeat(2) { BackCamera.show(scanner, CardFrame(lines.toList())) }

        hold("VISA", "5500 0000 0000 0004", "08/29")
        // 08/25 is earlier than December 2026, so this card's expiry is refused.
        hold("5500 0000 0000 0004", "08/25")
        assertTrue(results.isEmpty())

        // The same number, now with a current date ending its line, so this card is reported as a
        // success.
        hold("5500 0000 0000 0004", "VALID THRU 08/29")
        // single() proves there was exactly one success, despite all the earlier frames.
        val card = results.single() as PUCardRecognizer
        assertEquals("5500000000000004", card.number!!.text)
        assertEquals(PUTextConfidence.HIGH, card.number!!.confidence)
        assertEquals("08", card.expiryMonth!!.text)
        assertEquals("/29", card.expiryYear!!.text)
        // The screen closes itself after reporting.
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun unreadableFrameFailsAndIsClosed() {
        val scanner = openScanner()
        // CardFrame(null) makes the stub recognizer fail its task; only one analyzer is bound, so
        // there is exactly one proxy.
        val frame = BackCamera.show(scanner, CardFrame(null)).single()
        assertEquals(failure(Kind.PhotoProcessing, R.string.error_image_processing), results)
        // The frame is closed even though recognition failed.
        assertTrue(frame.closed)
    }

    @Test
    fun backPressedClosesTheScreenAndFails() {
        val scanner = openScanner()
        // Called directly; it must both finish the screen and report UserCancelled.
        scanner.onBackPressed()
        assertTrue(scanner.isFinishing)
        assertEquals(failure(Kind.UserCancelled, R.string.error_user_cancelled), results)
    }
}
