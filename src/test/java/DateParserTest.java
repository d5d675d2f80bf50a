/*
 * Checks that DateParser reads the ISO 8601, RFC 1123, asctime and RFC 850 date forms as GMT,
 * giving milliseconds since the epoch, and gives -1 for any text it cannot read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The date forms WebDAV servers send, always as GMT. */
public class DateParserTest {
    static final long MARCH_22_2002 = 1016802370000L; // 2002-03-22 13:06:10 GMT

    @Test
    public void parsesEveryForm() {
        DateParser p = new DateParser();
        assertEquals(MARCH_22_2002, p.parseDate("2002-03-22T13:06:10Z", true));
        // Without seconds the time is the start of the minute, 10000 ms earlier.
        assertEquals(MARCH_22_2002 - 10000, p.parseDate("2002-03-22T13:06", true));
        assertEquals(MARCH_22_2002, p.parseDate("Fri, 22 Mar 2002 13:06:10 GMT", true));
        assertEquals(MARCH_22_2002, p.parseDate("Fri Mar 22 13:06:10 2002", true));
        assertEquals(MARCH_22_2002, p.parseDate("Friday, 22-Mar-02 13:06:10 GMT", true));
        // The two-digit year 99 is read as 1999.
        assertEquals(915148800000L, p.parseDate("Friday, 01-Jan-99 00:00:00 GMT", true));
    }

    @Test
    public void failsOnOtherText() {
        DateParser p = new DateParser();
        assertEquals(-1, p.parseDate("", true));
        assertEquals(-1, p.parseDate("yesterday", true));
        // An unknown month name fails.
        assertEquals(-1, p.parseDate("Fri, 22 Foo 2002 13:06:10 GMT", true));
        // RFC 1123 without seconds fails, though the ISO form without seconds is accepted.
        assertEquals(-1, p.parseDate("Fri, 22 Mar 2002 13:06 GMT", true));
    }
}
