/*
 * Checks StringUtils' comparison of time texts, its label formatting and truncation, and how
 * MessageBuilder joins its parts.
 */
package utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.service.common.MessageBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void isLaterComparesHourTexts() {
        // Compared as times, not as text: 10:05 is later than 9:59 though '1' sorts before '9',
        // and equal times are not later.
        assertTrue(StringUtils.isLater("10:05", "9:59"));
        assertFalse(StringUtils.isLater("9:00", "9:00"));
        assertFalse(StringUtils.isLater("8:30", "10:00"));
    }

    @Test
    public void labelsAndMessages() {
        // The separator is read from the resource, so the expectations don't depend on its text.
        String sep = ctx.getString(2131755349);
        assertEquals("Hours" + sep + " 5:00", StringUtils.formatLabeled(ctx, "Hours", "5:00"));
        MessageBuilder m = new MessageBuilder(ctx);
        m.appendHeader("Hi");
        m.appendPair("Name", "Ann");
        m.appendBlankLine();
        m.appendText(null);
        // The header is followed by an empty line, while the blank line after the pair and the
        // null text add nothing at the end.
        assertEquals("Hi\n\nName" + sep + " Ann", m.toString());
        // The result is 4 characters long: three letters plus the ellipsis character.
        assertEquals("abc\u2026", StringUtils.ellipsize("abcdef", 4));
    }
}
