/*
 * Holds one nullable Canvas in a process-wide singleton that any caller can read or replace.
 */
package app.card.scanner.util

import android.graphics.Canvas

object CanvasHolder {
    var canvas: Canvas? = null
}
