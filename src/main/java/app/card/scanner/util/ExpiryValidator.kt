/*
 * Checks text read from a card scan. parseExpiry takes a trailing MM/YY date and drops dates
 * before the current month. validateCardNumber Luhn-checks a spaced or dashed number, confirming
 * it only when an earlier call left the same digits on the recognizer. pickExpiry turns tallied
 * expiry sightings into month and year results, with confidence set by how often the top date was
 * seen.
 */
package app.card.scanner.util

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUTextConfidence
import com.payu.cardscanner.model.PUTextRecognizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExpiryValidator {

    /**
     * Two-digit year and month, read once when the object is first initialised and not refreshed
     * here; parseExpiry compares against them.
     */
    var currentYear: Int = SimpleDateFormat("yy", Locale.US).format(Date()).toInt()
    var currentMonth: Int = SimpleDateFormat("MM", Locale.US).format(Date()).toInt()

    fun parseExpiry(text: String): Pair<Int, Int>? {
        // Only a two-digits/two-digits pair at the very end of the text matches; with no match the
        // chain yields the string "null", which the check below treats as absent.
        val expiryText: String = Regex("(\\d{2})\\/\\d{2}$").find(text)?.value.toString()
        if (expiryText != "null") {
            val input = expiryText.split("/")
            val month = input[0]
            val yearInput = input[1]
            if (yearInput != "null" && month != "null") {
                // to avoid an expired card at the time of scanning
                if (yearInput.toInt() <= this.currentYear) {
                    // With current year 25 and month 09: 05/25 is rejected, while 09/25 and 01/26
                    // are kept; any earlier year is rejected.
                    if (yearInput.toInt() == this.currentYear) {
                        if (month.toInt() < this.currentMonth) {
                            return null
                        }
                    } else {
                        return null
                    }
                }
                return Pair(month.toInt(), yearInput.toInt())
            }
        }
        return null
    }

    fun validateCardNumber(text: String, selectedCardRecognizer: PUCardRecognizer): Boolean {
        val num = text.replace(" ", "").replace("-", "")

        // Text with no space or hyphen is rejected outright, so an unbroken digit run never
        // validates.
        if (text.length != num.length) {
            // Takes the first run of 13 to 19 consecutive digits, using as many as possible up to
            // 19.
            val cardNumber = Regex("(?:\\d[ -]*?){13,19}").find(num)?.value ?: return false

            // Luhn checksum
            var nSum = 0
            var isSecond = false
            for (i in cardNumber.length - 1 downTo 0) {

                var value: Int = cardNumber.substring(i, i + 1).toInt()
                if (isSecond) {
                    value *= 2
                }
                // Doubled digits above 9 have their two digits summed: 7 doubled is 14, and 14 %
                // 10 + 1 gives 5.
                nSum += if (value > 9) (value % 10 + 1) else value

                isSecond = !isSecond
            }
            if (nSum % 10 == 0) {
                val number = selectedCardRecognizer.number
                // A number is confirmed only when an earlier call left the same digits on this
                // recognizer; a first sighting is stored as LOW and returns false, so callers must
                // pass the same recognizer across frames.
                if (number != null && number.text == cardNumber) {
                    number.confidence = PUTextConfidence.HIGH
                    return true
                }

                selectedCardRecognizer.number = PUTextRecognizer(
                    cardNumber,
                    PUTextConfidence.LOW
                )

                return false
            }
            return false
        }
        return false
    }

    fun pickExpiry(
        candidates: HashMap<String, Int>,
    ): Pair<PUTextRecognizer, PUTextRecognizer>? {
        // Most seen first; between dates seen as often, the later one first.
        val sortedExpiryCandidateKeys: Map<String, Int> = candidates.toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }
                .thenByDescending(DateKeyComparator()) { it.first }).toMap()
        var maxExpiryCandidateCount = -1
        var secondMaxExpiryCandidateCount = -1
        val values = sortedExpiryCandidateKeys.values
        if (values.isEmpty()) return null
        else {

            // Values follow the sorted order, so index 0 is the top count and index 1 the
            // runner-up.
            maxExpiryCandidateCount = values.toIntArray()[0]
            if (values.size > 1) secondMaxExpiryCandidateCount = values.toIntArray()[1]
        }

        // a tie between the first two counts is treated like a single sighting
        if (secondMaxExpiryCandidateCount != -1 && maxExpiryCandidateCount == secondMaxExpiryCandidateCount) {
            maxExpiryCandidateCount = 1
        }
        val firstKey = sortedExpiryCandidateKeys.keys.first()
        val exp = firstKey.split("/")
        val month: String
        val year: String
        try {
            val m = exp[0].toInt()
            val y = exp[1].toInt()
            // The month is zero-padded and the year gets a leading slash: key 8/27 gives "08" and
            // "/27".
            month = if (m < 10) "0$m" else m.toString()
            year = "/$y"
        } catch (e: Exception) {
            return null
        }
        // Counts 3 and 1 give HIGH; a top count of 1, or counts 2 and 2 reduced to 1 above, give
        // LOW.
        val confidence = if (maxExpiryCandidateCount - 1 == 0) PUTextConfidence.LOW else PUTextConfidence.HIGH
        return Pair(
            PUTextRecognizer(month, confidence),
            PUTextRecognizer(year, confidence)
        )
    }

    /**
     * Orders keys by year, then month, ascending; pickExpiry applies it in descending order so
     * later dates come first, e.g. 08/27 before 12/26 because 27 beats 26.
     */
    private class DateKeyComparator : Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            val exp1 = o1.split("/")
            val m1 = exp1[0].toInt()
            val y1 = exp1[1].toInt()

            val exp2 = o2.split("/")
            val m2 = exp2[0].toInt()
            val y2 = exp2[1].toInt()
            if (y1 == y2) {
                return if (m1 < m2) {
                    -1
                } else if (m1 > m2) {
                    1
                } else {
                    0
                }
            }
            return if (y1 < y2) -1 else 1
        }
    }

}
