// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (no registry serves
// ksoap2): only the members net.belnenex.ksoap2's envelope and marshallers use.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;

/**
 * An envelope that maps XML types to Java classes through registered marshallers.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** True for .NET-style (literal) encoding. */
	public boolean dotNet;

	/** One entry per mapping: namespace, type name, class and marshal. */
	protected final List<Object[]> mappings = new ArrayList<Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
		mappings.add(new Object[] { namespace, name, clazz, marshal });
	}
}
