/*
 * Checks that the RepeatType days are distinct single bits and that the named combinations are
 * bitwise unions of them.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class RepeatTypeTest {
    private val days = listOf(
        RepeatType.SUNDAY, RepeatType.MONDAY, RepeatType.TUESDAY, RepeatType.WEDNESDAY,
        RepeatType.THURSDAY, RepeatType.FRIDAY, RepeatType.SATURDAY
    )

    @Test
    fun eachDayIsItsOwnBitAndTheCombinationsAreTheirDays() {
        // distinct runs first, so two days sharing a bit would bring the count below 7.
        assertEquals(7, days.map { it.value }.distinct().count { Integer.bitCount(it) == 1 })
        assertEquals(RepeatType.EVERYDAY.value, days.fold(0) { mask, day -> mask or day.value })
        assertEquals(RepeatType.WEEKEND.value, RepeatType.SUNDAY.value or RepeatType.SATURDAY.value)
        // Workdays are every day with the weekend bits cleared.
        assertEquals(RepeatType.WORKDAY.value, RepeatType.EVERYDAY.value xor RepeatType.WEEKEND.value)
        assertEquals(0, RepeatType.NO_REPEAT.value)
    }
}
