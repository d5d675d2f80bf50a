/*
 * Declares a streaming XML writer over an OutputStream with a named encoding; startTag and endTag
 * return an XmlSink so calls can be chained, and every method may throw IOException.
 */
import java.io.IOException;
import java.io.OutputStream;

/** An XML writer, as WebDavStore's serializer methods implement it. */
public interface XmlSink {
    void setOutputStream(OutputStream output, String encoding) throws IOException;
    void startDocument(String encoding, Boolean standalone) throws IOException;
    void setPrefix(String prefix, String namespace) throws IOException;
    XmlSink startTag(String namespace, String name) throws IOException;
    XmlSink endTag(String namespace, String name) throws IOException;
    void endDocument() throws IOException;
    void flush() throws IOException;
}
