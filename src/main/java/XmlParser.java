import java.io.IOException;
import java.io.InputStream;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XmlPull parser (kxml2) WebDavStore reads server answers with. A malformed answer is an
 * IOException, like any other failure to read it.
 */
public class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public void setFeature(String name, boolean state) throws IOException {
        try {
            parser.setFeature(name, state);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void setInput(InputStream in, String encoding) throws IOException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public int getEventType() throws IOException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public int next() throws IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public String getNamespace() { return parser.getNamespace(); }
    public String getName() { return parser.getName(); }
    public String getText() { return parser.getText(); }
}
