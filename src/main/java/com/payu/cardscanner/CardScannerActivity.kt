/*
 * Runs a camera screen that reads card details from live frames with on-device text recognition
 * and reports them through the listener held by PayU. Once camera permission is granted, the
 * camera provider binds a back-camera preview and an image analyzer. Each analyzed frame goes to
 * the text recognizer, and its results are scanned line by line. Those lines feed the shared
 * PUCardRecognizer and a tally of candidate expiry dates kept across frames, so the scan state
 * builds up until the card number reaches high confidence and an expiry is picked. A transparent
 * surface laid over the preview shows the framing rectangle.
 */
package com.payu.cardscanner

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.card.scanner.model.CardBrand
import app.card.scanner.util.CanvasHolder
import app.card.scanner.util.ExpiryValidator
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.payu.cardscanner.model.Kind
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.cardscanner.model.PUTextConfidence
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Needed because processImage reads the underlying media image from ImageProxy, which CameraX
 * marks as experimental.
 */
@ExperimentalGetImage
class CardScannerActivity : AppCompatActivity(), SurfaceHolder.Callback {

    /**
     * Created in onCreate; bindCamera reads it only after its listener has fired, so get() returns
     * without waiting.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    /**
     * A single analysis thread; together with keep-only-latest backpressure, frames that arrive
     * while one is still open are dropped in favour of the newest. It is shut down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var holder: SurfaceHolder
    /**
     * The latest expiry seen so far as (month, year), kept across frames; it stays null until some
     * line parses as an expiry.
     */
    private var expiryDate: Pair<Int, Int>? = null
    /**
     * Accumulates the card across frames and is the object handed to onSuccess.
     */
    private var cardRecognizer: PUCardRecognizer = PUCardRecognizer()
    /**
     * Tally for each "month/year" key, read by ExpiryValidator.pickExpiry to choose the expiry
     * that is reported.
     */
    private var expiryCounts: HashMap<String, Int> = HashMap()
    private lateinit var recognizer: TextRecognizer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_recog)

        // Puts the overlay surface above the preview, and the transparent format below keeps the
        // camera image visible around the drawn rectangle.
        findViewById<SurfaceView>(R.id.surfaceView).setZOrderOnTop(true)

        holder = findViewById<SurfaceView>(R.id.surfaceView).holder
        holder.setFormat(PixelFormat.TRANSPARENT)

        // surfaceChanged draws the frame once the surface has a size.
        holder.addCallback(this)

        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            // Request code 100 is matched in onRequestPermissionsResult and reused by the dialog's
            // OK button.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Only CAMERA is requested, so only the first result is checked. An interrupted
            // request has no results and counts as a refusal.
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA
                )
            ) {
                // OK asks for the permission again and Cancel reports a CameraSetup failure and
                // closes the screen, both through onPermissionDialogClick.
                AlertDialog.Builder(this)
                    .setMessage(resources.getString(R.string.error_camera_permission_required))
                    .setPositiveButton("OK", this::onPermissionDialogClick)
                    .setNegativeButton("Cancel", this::onPermissionDialogClick)
                    .create()
                    .show()
            } else {
                // No rationale is shown on this branch, so the caller gets a CameraSetup failure
                // and the screen closes.
                PayU.payUCardListener?.onFailure(
                    PUError(
                        Kind.CameraSetup,
                        resources.getString(R.string.error_enable_permissions_from_settings)
                    )
                )
                finish()
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val rectColor = ContextCompat.getColor(this, R.color.canvas_rect_color)
        val previewView : PreviewView = findViewById(R.id.previewView)

        // These sizes come from the preview view, not from the callback's arguments, which these
        // names shadow.
        val height: Int = previewView.height
        val width: Int = previewView.width
        val size = if (height < width) height else width
        // The frame uses 95% of the shorter side; for a 1080x1920 preview, size is 1080 and
        // desiredSize is 1080 - 54 = 1026.
        val desiredSize = size - (size * 0.05).toInt()

        // The canvas is kept in CanvasHolder between locking and posting.
        CanvasHolder.canvas = holder.lockCanvas()

        // Wipes the previous drawing so a resize does not leave an old rectangle behind.
        CanvasHolder.canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val paint = Paint().apply {
            style = Paint.Style.STROKE
            color = rectColor
            strokeWidth = 5f
        }

        val left = (width / 2) - (desiredSize / 2)
        val right = (width / 2) + (desiredSize / 2)
        // The frame's height is two-thirds of its width; with 1080x1920 and 1026 the rectangle
        // spans 27..1053 horizontally and 618..1302 vertically.
        val top = (height / 2) - (desiredSize / 3)
        val bottom = (height / 2) + (desiredSize / 3)

        CanvasHolder.canvas?.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)

        holder.unlockCanvasAndPost(CanvasHolder.canvas)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }



    /**
     * The listener runs on the main thread once the provider is ready.
     */
    private fun startCamera() {
        cameraProviderFuture.addListener(
            this::bindCamera,
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun onPermissionDialogClick(
        dialog: DialogInterface,
        which: Int
    ) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE ->
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    100
                )
            DialogInterface.BUTTON_NEGATIVE -> {
                PayU.payUCardListener?.onFailure(
                    PUError(
                        Kind.CameraSetup,
                        resources.getString(R.string.error_camera_permission_required)
                    )
                )
                finish()
            }
        }
    }

    private fun bindCamera() {
        val cameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder().build()

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        preview.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)

        val imageAnalysis = createImageAnalysis()

        // Binding to the activity lifecycle lets CameraX start and stop the camera along with this
        // screen.
        cameraProvider.bindToLifecycle(
            this,
            cameraSelector, imageAnalysis, preview
        )

    }

    private fun createImageAnalysis(): ImageAnalysis {
        val imageAnalyzer = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1488))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Frames are analyzed on the single executor thread.
        imageAnalyzer.setAnalyzer(executor) { image: ImageProxy ->
            processImage(image)
        }
        return imageAnalyzer
    }

    private fun processImage(proxy: ImageProxy) {
        val mediaImage = proxy.image
        if (mediaImage != null) {
            val image: InputImage = InputImage.fromMediaImage(
                mediaImage, proxy.imageInfo.rotationDegrees)
            // Recognition runs asynchronously and the frame stays open until its task completes.
            // The listeners run on the main thread, so the scan state in processTextResult is only
            // changed there.
            recognizer.process(image)
                .addOnSuccessListener(this::processTextResult)
                .addOnFailureListener { e -> onImageProcessingFailed(proxy, e) }
                .addOnCompleteListener { result -> closeImageOnComplete(proxy, result) }
        }
    }

    private fun closeImageOnComplete(proxy: ImageProxy, result: Task<Text>) {
        // Closing releases the frame so the analyzer can deliver the next one.
        proxy.close()
    }

    private fun onImageProcessingFailed(
        proxy: ImageProxy,
        e: Exception
    ) {
        // The failure is reported, but the screen stays open and later frames are still analyzed.
        PayU.payUCardListener?.onFailure(
            PUError(
                Kind.PhotoProcessing,
                resources.getString(R.string.error_image_processing)
            )
        )
        proxy.close()
    }

    private fun processTextResult(result: Text) {
        for (block in result.textBlocks) {
            for (line in block.lines) {
                val lineText = line.text
                // A line matching a known brand name ends processing of this result
                if (CardBrand.values().any { it.name == lineText.lowercase() }) {
                    return
                }
                // Lines that are not accepted as a card number are tried as an expiry date.
                if (!ExpiryValidator.validateCardNumber(
                        lineText,
                        cardRecognizer
                    )
                ) {
                    val currentPair = ExpiryValidator.parseExpiry(lineText)
                    if (expiryDate == null) {
                        expiryDate = currentPair
                    } else if (currentPair != null) {
                        // For example, with 12/24 held, a new 1/25 wins because its year is later;
                        // with 5/26 held, a new 8/25 is dropped.
                        val current = expiryDate!!
                        // Keep the later of the two dates (first is month, second is year)
                        expiryDate = if (current.second <= currentPair.second &&
                            (currentPair.second > current.second || current.first <= currentPair.first)
                        ) currentPair else current
                    }
                }
                // The held date is counted once for every line processed after it was set, not
                // only for lines that parsed as dates.
                expiryDate?.let {
                    val expiryKey = "${it.first}/${it.second}"
                    val count = expiryCounts[expiryKey]
                    if (count != null) {
                        expiryCounts[expiryKey] = count + 1
                    } else {
                        expiryCounts[expiryKey] = 1
                    }
                }
                // Success needs a high-confidence number plus a date chosen by pickExpiry. The
                // isFinishing check stops a second report from lines or frames handled after
                // finish().
                if (cardRecognizer.number?.confidence == PUTextConfidence.HIGH) {
                    val expiry = ExpiryValidator.pickExpiry(expiryCounts)
                    if (expiry != null && !isFinishing) {
                        cardRecognizer.expiryMonth = expiry.first
                        cardRecognizer.expiryYear = expiry.second
                        PayU.payUCardListener?.onSuccess(cardRecognizer)
                        finish()
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread and frees the recognizer.
        executor.shutdown()
        recognizer.close()
    }

    override fun onBackPressed() {
        // The default handling closes the screen, and the caller is then told that the user
        // cancelled.
        super.onBackPressed()

        PayU.payUCardListener?.onFailure(
            PUError(
                Kind.UserCancelled,
                resources.getString(R.string.error_user_cancelled)
            )
        )
    }
}
