/*
 * Reads UTF-8 XML from a stream with kXML and passes start tags, end tags and text to a
 * PageListener, bracketed by onStart and onFinish. setListener must be called before parse; with
 * no listener, parse returns without reading the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsLoader {

    private PageListener listener = null;

    public final void setListener(PageListener pageListener) {
        listener = pageListener;
    }

    public final void parse(InputStream inputStream) throws LoadException {

        try {
            if (listener == null) {
                return;
            }

            KXmlParser reader = new KXmlParser();
            reader.setInput(inputStream, "UTF-8");

            // The same AttributeReader, built on the parser, is passed to every onStartTag call.
            AttributeReader attributes = new AttributeReader(reader);

            listener.onStart();
            // event 1 marks the end of the document
            for (int event = reader.getEventType(); event != XmlPullParser.END_DOCUMENT; event = reader.next()) {
                // Other event kinds, such as the opening document event, fall to default and are
                // not reported.
                switch (event) {
                    case XmlPullParser.START_TAG :
                        listener.onStartTag(reader.getName(), attributes);
                        break;
                    case XmlPullParser.END_TAG :
                        listener.onEndTag(reader.getName());
                        break;
                    case XmlPullParser.TEXT :
                        listener.onText(reader.getText());
                        break;
                    default :
                        break;
                }
            }
            // onFinish runs only when event 1 is reached. A parse or read error becomes a
            // LoadException that carries only the message, and onFinish is not called.
            listener.onFinish();
        } catch (XmlPullParserException xe) {
            throw new LoadException(xe.getMessage());
        } catch (IOException ie) {
            throw new LoadException(ie.getMessage());
        }
    }
}
