// Stands in for ksoap2's org.ksoap2.serialization.MarshalFloat (no registry serves ksoap2): only
// the members net.belnenex.ksoap2's envelope uses.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for xsd:float values.
 */
public class MarshalFloat implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace, String name)
			throws IOException, XmlPullParserException {
		return Float.valueOf(parser.nextText().trim());
	}

	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "float", Float.class, this);
	}
}
