// The README's example: under Robolectric it does what an app and Android do, with the camera and
// the text recognizer stand-ins of stubs/. The card's printed lines come from -Dcard, split at '|'.
package example

import android.Manifest
import android.app.Activity
import com.payu.cardscanner.CardScannerActivity
import com.payu.cardscanner.PayU
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import host.BackCamera
import host.CardFrame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun scan() {
        // Either callback sets this, and the frame loop below stops on it.
        var answered = false
        // A plain Activity plays the calling app's screen.
        val appScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        PayU.openScanner(appScreen, object : PayUCardListener {
            override fun onSuccess(cardRecognizer: PUCardRecognizer) {
                answered = true
                println("onSuccess: number ${cardRecognizer.number?.text} (${cardRecognizer.number?.confidence}), " +
                    "expiry ${cardRecognizer.expiryMonth?.text}${cardRecognizer.expiryYear?.text}")
            }

            override fun onFailure(error: PUError) {
                answered = true
                println("onFailure: ${error.kind}: ${error.message}")
            }
        })

        // The permission is granted before the scanner is built, so the scanner can bind the
        // camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records the started intent instead of launching it, so building the scanner
        // from that intent does what Android would.
        val intent = shadowOf(appScreen).nextStartedActivity
        val scanner = Robolectric.buildActivity(CardScannerActivity::class.java, intent).setup().get()
        // Without -Dcard, the default lines are a Luhn-valid number and a line that ends in a
        // date.
        val card = CardFrame(System.getProperty("card", "5500 0000 0000 0004|VALID THRU 08/29").split("|"))
        var frames = 0
        // The scan runs for at most 20 frames, since a number is confirmed only on its second
        // reading.
        while (!answered && frames < 20) {
            BackCamera.show(scanner, card)
            frames++
        }
        // frames counts every frame shown, including the one that brought the answer.
        println(if (answered) "answered after $frames frames" else "no answer after $frames frames")
    }
}
