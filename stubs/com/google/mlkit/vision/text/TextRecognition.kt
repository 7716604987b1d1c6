// Stand-in for ML Kit's on-device text recognizer, which is native code that cannot run on the JVM.
// It reads the lines printed on a host/CardFrame; a frame it cannot read fails the task. As with
// the real one, the task's listeners run on the main thread.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import host.CardFrame

interface TextRecognizerOptionsInterface

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>

    fun close()
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> {
            // Reads only a CardFrame's stored lines, as a single block, instead of recognising
            // pixels; any other frame fails.
            val lines = (image.mediaImage as? CardFrame)?.printedLines
                ?: return Tasks.forException(IllegalArgumentException("The frame could not be read"))
            return Tasks.forResult(Text(listOf(Text.TextBlock(lines.map { Text.Line(it) }))))
        }

        override fun close() {}
    }
}
