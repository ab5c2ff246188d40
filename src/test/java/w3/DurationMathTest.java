/*
 * between subtracts the second total from the first, floors the result at 0 and caps it at the
 * month's minutes: February 2024 gives 29 days.
 */
package w3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationMathTest {
    @Test
    public void combinedLessLdcWithinTheMonth() {
        assertEquals(495, DurationMath.between(630, 135, 2025, 3));
        assertEquals(0, DurationMath.between(60, 90, 2025, 3));
        assertEquals(29 * 24 * 60, DurationMath.between(100000, 0, 2024, 2));
    }
}
