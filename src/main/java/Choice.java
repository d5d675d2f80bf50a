/*
 * Holds the caption, the optional icon and the default flag of one answer; BaseDialog.addChoice
 * makes a button from the text and icon and passes this Choice to its listener on a click.
 */
import javax.swing.Icon;

/** One answer a dialog offers. */
public class Choice {
    private final String text;
    private final Icon icon;
    private boolean isDefault = false;

    public Choice(String text) {
        this(text, null);
    }

    public Choice(String text, Icon icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() { return text; }
    public Icon getIcon() { return icon; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean b) { this.isDefault = b; }
}
