package net.belnenex.ksoap2;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for xsd:int values, registered by MySoapSerializationEnvelope beside ksoap2's
 * MarshalFloat.
 */
public class MarshalInteger implements Marshal {

    public Object readInstance(XmlPullParser parser, String namespace, String name)
            throws IOException, XmlPullParserException {
        return Integer.valueOf(parser.nextText().trim());
    }

    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(instance.toString());
    }

    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "int", Integer.class, this);
    }
}
