/*
 * Converts a date string into milliseconds since the epoch in GMT, returning -1L when the string
 * cannot be read. parseDate first tries a fixed-position ISO 8601 layout. If that fails, it scans
 * the text by hand and picks one of three textual layouts from the length of the first token,
 * moving between fields with the skip and character-class helpers below. Every layout writes its
 * fields into the single GMT calendar held by the instance, so concurrent calls on one parser
 * would interleave their field writes.
 */
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {

    static final String[] DAYS   = { null, "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    /**
     * Each month's index is its Calendar.MONTH value, with January as 0, so a matched index is
     * passed straight to calendar.set.
     */
    static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"  };

    final Calendar calendar;
    public DateParser() {
        // Starting from the epoch leaves MILLISECOND at 0, and no parse sets it, so every result
        // is a whole number of seconds.
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        this.calendar.setTime(new Date(0L));
    }
    
    /**
     * The text must be non-null because its length is read at once. The method returns -1L for a
     * month name it does not know and for any number or index failure during the hand scan.
     */
    public long parseDate(String text, boolean isGuessed) {
        // IF text is ISO format, return immediately
        if (text.length() >= 16
            && text.charAt(10) == 'T'
            && text.charAt(4) == '-'
            && text.charAt(7) == '-'
            && text.charAt(13) == ':')
        {
            try {
                // For "2002-03-22T13:06:10Z" this sets year 2002, month 2, date 22, hour 13,
                // minute 6 and second 10. Characters after position 19, such as a zone or a
                // fraction, are ignored, and the time is always read as GMT. A non-digit throws,
                // and the hand scan below then gets its chance.
                calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
                calendar.set(Calendar.DATE, Integer.parseInt(text.substring(8, 10)));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
                if (text.length() >= 19 && text.charAt(16) == ':') {
                    calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
                } else {
                    // Without seconds, e.g. 2002-03-22T13:06, the second is 0.
                    calendar.set(Calendar.SECOND, 0);
                }
                return calendar.getTime().getTime();
            } catch (Throwable ignore) {
                // fall back to the manual parsing below
            }
        }

        // quick manual parsing
        ParsePosition cursor = new ParsePosition(0);
        int beg = 0, end = -1,
        length = text.length();

        cursor.setIndex(beg);
        try {
            // the length of a leading token (e.g. the weekday) selects the format
            if (isSpace(text.charAt(beg))) {
            } else {
                // beg becomes the length of the first token: "Sun," gives 4, "Sun" gives 3,
                // "Sunday," gives 7, and a leading whitespace leaves 0. Text with no whitespace at
                // all runs off the end, and the caught exception returns -1L.
                beg = skipNonSpaces(text, beg);
            }
            
            int month, day, year, hour, minute, second;
                // Lengths 0 and 4 both select the day, month, year, time layout.
                if (beg == 0 || beg == 4)
                {

                // parse Sun, 22 Mar 2002 13:06:10 GMT

                // 22
                beg = skipSpaces(text, beg);
                cursor.setIndex(beg);
                // The scan starts at beg+1, so the day's first character is taken without a check,
                // and parseInt rejects it if it is not a digit.
                end = skipDigits(text, beg + 1);
                day = Integer.parseInt(text.substring(beg, end));

                // Mar
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                // The month is exactly three characters matched case-sensitively, so "mar" fails
                // with -1L.
                end = beg + 3;
                final String mn = text.substring(beg, end);
                month = -1;
                for (int i = 0; i < MONTHS.length; i++) {
                    if (MONTHS[i].equals(mn)) {
                        month = i;
                        break;
                    }
                }
                if (month == -1) {
                    cursor.setErrorIndex(end);
                    return -1L;
                }

                // 2002
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                end = skipDigits(text, beg + 1);
                year = Integer.parseInt(text.substring(beg, end));

                // 13:06:10 

                // 13
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                // The hour ends at the next colon. If there is no colon, the scan runs off the
                // text and the exception path returns -1L.
                end = skipUntilChar(text, beg + 1, ':');
                hour = Integer.parseInt(text.substring(beg, end));

                // 06
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, ':');
                minute = Integer.parseInt(text.substring(beg, end));

                // 10 GMT
                beg = end + 1;
                cursor.setIndex(beg);
                end = beg + 1;
                // The seconds end at whitespace or at the end of the text, so "13:06:10" can close
                // the string.
                while (end < length && !isSpace(text.charAt(end))) {
                    end++;
                }
                second = Integer.parseInt(text.substring(beg, end));

            } else if (beg == 3)
            {
                // parse Sun Mar 22 13:06:10 2002

                // Mar
                beg = skipSpaces(text, beg);
                // A first token of length 3 selects "Sun Mar 22 13:06:10 2002", where the year
                // comes last.
                cursor.setIndex(beg);
                // Here the month is the whole non-space run, so "March" fails the lookup.
                end = skipNonSpaces(text, beg + 1);
                final String mn = text.substring(beg, end);
                month = -1;
                for (int i = 0; i < MONTHS.length; i++) {
                    if (MONTHS[i].equals(mn)) {
                        month = i;
                        break;
                    }
                }
                if (month == -1) {
                    cursor.setErrorIndex(end);
                    return -1L;
                }

                // 22
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                end = skipNonSpaces(text, beg + 1);
                day = Integer.parseInt(text.substring(beg, end));

                // 13:06:10 

                // 13
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, ':');
                hour = Integer.parseInt(text.substring(beg, end));

                // 06
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, ':');
                minute = Integer.parseInt(text.substring(beg, end));

                // 10 
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipNonSpaces(text, beg + 1);
                second = Integer.parseInt(text.substring(beg, end));

                // 2002, which may end the text
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                end = beg + 1;
                // The year may end the text, so this loop stops at length instead of throwing.
                while (end < length && !isSpace(text.charAt(end))) {
                    end++;
                }
                year = Integer.parseInt(text.substring(beg, end));

            } else {

                // parse Sunday, 22-Mar-02 13:06:10 GMT

                // 22
                beg = skipSpaces(text, beg);
                // Any other first-token length selects the "22-Mar-02" layout, whose date fields
                // are split on '-'.
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, '-');
                day = Integer.parseInt(text.substring(beg, end));

                // Mar
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, '-');
                final String mn = text.substring(beg, end);
                month = -1;
                for (int i = 0; i < MONTHS.length; i++) {
                    if (MONTHS[i].equals(mn)) {
                        month = i;
                        break;
                    }
                }
                if (month == -1) {
                    cursor.setErrorIndex(end);
                    return -1L;
                }

                // 02
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipNonSpaces(text, beg + 1);
                // Two-digit years below 70 are 20xx, the rest 19xx: 02 gives 2002, 99 gives 1999.
                year = Integer.parseInt(text.substring(beg, end));
                year += (year < 70) ? 2000 : 1900;

                // 13:06:10 

                // 13
                beg = skipSpaces(text, end + 1);
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, ':');
                hour = Integer.parseInt(text.substring(beg, end));

                // 06
                beg = end + 1;
                cursor.setIndex(beg);
                end = skipUntilChar(text, beg + 1, ':');
                minute = Integer.parseInt(text.substring(beg, end));

                // 10 GMT
                beg = end + 1;
                cursor.setIndex(beg);
                end = beg + 1;
                while (end < length && !isSpace(text.charAt(end))) {
                    end++;
                }
                second = Integer.parseInt(text.substring(beg, end));
            }

            // Calendar.getInstance is lenient by default, so an out-of-range field rolls over
            // instead of failing, for example 32 Mar becomes 1 Apr.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            // Skip possible GMT specifier whichever being GMT or UTC
            if (end != length) {
                beg = skipSpaces(text, end + 1);
                end = beg + 1;
                while (end < length && !isSpace(text.charAt(end))) {
                    end++;
                }
            }

            cursor.setIndex(end);

            return calendar.getTime().getTime();
        } catch (NumberFormatException e) {
        } catch (StringIndexOutOfBoundsException e) {
        }
        // This is reached only through the NumberFormatException or
        // StringIndexOutOfBoundsException handlers.
        cursor.setErrorIndex(Math.max(beg, end));
        return -1L;
    }

    private int skipUntilChar(String text, int i, char c) {
        // None of the skip helpers checks bounds. Running past the end throws
        // StringIndexOutOfBoundsException, and parseDate turns that into -1L.
        while (text.charAt(i) != c) {
        	i++;
        }
        return i;
    }

    private int skipDigits(String text, int i) {
        while (isDigit(text.charAt(i))) {
        	i++;
        }
        return i;
    }

    private int skipSpaces(String text, int i) {
        while (isSpace(text.charAt(i))) {
        	i++;
        }
        return i;
    }

    private int skipNonSpaces(String text, int i) {
        while (!isSpace(text.charAt(i))) {
        	i++;
        }
        return i;
    }

    private boolean isDigit(char c) {
        // Only the ASCII digits '0' to '9' count.
        return c >= 0x0030 && c <= 0x0039;
    }

    private boolean isSpace(char c) {
        // The ASCII space, CR, LF, tab and form feed count, plus U+200B.
        return c == 0x0020 || c == 0x000D || c == 0x000A || c == 0x0009 || c == 0x000C || c == 0x200B;
    }

}
