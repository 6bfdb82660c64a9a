// Stands in for ksoap2's org.ksoap2.serialization.MarshalFloat (no registry serves ksoap2): only
// the members net.belnenex.ksoap2's envelope uses.
package org.ksoap2.serialization;

/**
 * Marshal for xsd:float values.
 */
public class MarshalFloat implements Marshal {

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "float", Float.class, this);
	}
}
