import java.text.ParsePosition;

/** The position DateParser has reached in the text. */
public class DateCursor extends ParsePosition {
    public DateCursor(int index) { super(index); }
}
