// Stands in for ksoap2's org.ksoap2.serialization.Marshal (no registry serves ksoap2): the
// interface the marshallers beside net.belnenex.ksoap2's envelope implement, with the one member
// the envelope calls.
package org.ksoap2.serialization;

/**
 * The marshaller of one XML type, which registers itself with an envelope.
 */
public interface Marshal {

	void register(SoapSerializationEnvelope envelope);
}
