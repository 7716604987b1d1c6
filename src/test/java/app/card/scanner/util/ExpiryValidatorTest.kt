/*
 * Checks ExpiryValidator against a fixed clock of December 2026, set through its mutable
 * currentYear and currentMonth before each test. parseExpiry must accept only a month/year that
 * ends the text and is not earlier than the current month. validateCardNumber strips separators,
 * stores a Luhn-valid number as LOW the first time it is seen and returns true with HIGH the
 * second time. pickExpiry turns a map of date sightings into a zero-padded month and a slash-led
 * year.
 */
package app.card.scanner.util

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUTextConfidence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ExpiryValidatorTest {
    @Before
    fun december2026() {
        // Years are compared in two digits, so 12/26 is the current month and is still accepted,
        // while 11/26 is already past.
        ExpiryValidator.currentYear = 26
        ExpiryValidator.currentMonth = 12
    }

    @Test
    fun parseExpiryTakesOnlyANonExpiredDateEndingTheText() {
        assertEquals(Pair(8, 29), ExpiryValidator.parseExpiry("VALID THRU 08/29"))
        assertEquals(Pair(12, 26), ExpiryValidator.parseExpiry("12/26"))
        assertNull(ExpiryValidator.parseExpiry("11/26"))
        assertNull(ExpiryValidator.parseExpiry("12/25"))
        // A date with more text after it is refused, because the match must end the text.
        assertNull(ExpiryValidator.parseExpiry("08/29 VALID"))
    }

    @Test
    fun validateCardNumberNeedsALuhnValidNumberSeenTwice() {
        val card = PUCardRecognizer()
        assertFalse(ExpiryValidator.validateCardNumber("5500 0000 0000 0004", card))
        assertEquals("5500000000000004", card.number!!.text)
        assertEquals(PUTextConfidence.LOW, card.number!!.confidence)
        // Hyphens are stripped like spaces, so this counts as a second sighting of the same
        // number.
        assertTrue(ExpiryValidator.validateCardNumber("5500-0000-0000-0004", card))
        assertEquals(PUTextConfidence.HIGH, card.number!!.confidence)

        // A fresh recognizer, so nothing stored by the first sequence carries over.
        val other = PUCardRecognizer()
        assertFalse(ExpiryValidator.validateCardNumber("5500000000000004", other))
        // Luhn check: the leading 5 doubles to 10, which counts as 1, and adding the other 5 and
        // the final 5 gives 11, not a multiple of 10, so the number fails.
        assertFalse(ExpiryValidator.validateCardNumber("5500 0000 0000 0005", other))
        assertNull(other.number)
    }

    @Test
    fun pickExpiryTakesTheMostSeenDatePadsTheMonthAndIsSureOnlyOfARepeatedUntiedOne() {
        // An empty map of sightings yields null rather than a date.
        assertNull(ExpiryValidator.pickExpiry(hashMapOf()))

        // Month 8 is padded to "08", and the year keeps its slash as "/29".
        val once = ExpiryValidator.pickExpiry(hashMapOf("8/29" to 1))!!
        assertEquals("08", once.first.text)
        assertEquals("/29", once.second.text)
        assertEquals(PUTextConfidence.LOW, once.first.confidence)

        assertEquals(PUTextConfidence.HIGH, ExpiryValidator.pickExpiry(hashMapOf("8/29" to 2))!!.first.confidence)
        // Two dates tie at three sightings each, so confidence stays LOW whichever one is
        // returned.
        val tie = ExpiryValidator.pickExpiry(hashMapOf("11/30" to 3, "9/29" to 3))!!
        assertEquals(PUTextConfidence.LOW, tie.second.confidence)

        // Four sightings beat one, so 8/29 wins, and because it is untied and seen more than once
        // it is HIGH.
        val mostSeen = ExpiryValidator.pickExpiry(hashMapOf("6/29" to 1, "8/29" to 4))!!
        assertEquals("08", mostSeen.first.text)
        assertEquals(PUTextConfidence.HIGH, mostSeen.first.confidence)
    }
}
