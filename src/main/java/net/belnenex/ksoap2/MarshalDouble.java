package net.belnenex.ksoap2;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for xsd:double values, registered by MySoapSerializationEnvelope beside ksoap2's
 * MarshalFloat.
 */
public class MarshalDouble implements Marshal {

    public Object readInstance(XmlPullParser parser, String namespace, String name)
            throws IOException, XmlPullParserException {
        return Double.valueOf(parser.nextText().trim());
    }

    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(instance.toString());
    }

    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "double", Double.class, this);
    }
}
