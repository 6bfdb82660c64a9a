// Stands in for ksoap2's org.ksoap2.serialization.Marshal (no registry serves ksoap2): the
// interface the marshallers beside net.belnenex.ksoap2's envelope implement.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the values of one XML type and registers itself with an envelope.
 */
public interface Marshal {

	Object readInstance(XmlPullParser parser, String namespace, String name)
			throws IOException, XmlPullParserException;

	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	void register(SoapSerializationEnvelope envelope);
}
