package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class SettingsLoader {

    private PageListener listener = null;

    public final void setListener(PageListener pageListener) {
        listener = pageListener;
    }

    /**
     * With no listener set, parse returns at once, without reading the stream and without any
     * callbacks.
     */
    public final void parse(InputStream inputStream) throws ConfigException {

        try {
            if (listener == null) {
                return;
            }

            TokenReader reader = new TokenReader();
            reader.setInput(inputStream, "UTF-8");

            AttributeReader attributes = new AttributeReader(reader);

            listener.onStart();
            // event 1 marks the end of the document
            for (int event = reader.getEventType(); event != 1; event = reader.next()) {
                // Only event types 2, 3 and 4 reach the listener; every other type is skipped.
                switch (event) {
                    case 2 :
                        listener.onResponse(reader.getText(), attributes);
                        break;
                    case 3 :
                        listener.onRedirect(reader.getText());
                        break;
                    case 4 :
                        listener.onError(reader.getValue());
                        break;
                    default :
                        break;
                }
            }
            // onFinish runs only when event 1 is reached. A parse or read error becomes a
            // ConfigException that carries only the message, and onFinish is not called.
            listener.onFinish();
        } catch (XmlException xe) {
            throw new ConfigException(xe.getMessage());
        } catch (IOException ie) {
            throw new ConfigException(ie.getMessage());
        }
    }
}
