/*
 * Opens the card scanner screen and stores the caller's listener in a shared field, which that
 * screen uses to report its results.
 */
package com.payu.cardscanner

import android.content.Context
import android.content.Intent
import com.payu.cardscanner.callbacks.PayUCardListener

object PayU {
    internal var payUCardListener: PayUCardListener? = null

    fun openScanner(context: Context, callback: PayUCardListener) {
        val intent = Intent(context, CardScannerActivity::class.java)
        payUCardListener = callback
        context.startActivity(intent)
    }
}
