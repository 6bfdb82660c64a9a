// Stands in for ksoap2's org.ksoap2.serialization.SoapObject (no registry serves ksoap2): only the
// members net.belnenex.ksoap2's envelope uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP call (namespace and method name) with its named parameters in insertion order.
 */
public class SoapObject {

	protected String namespace;
	protected String name;
	protected final List<Object[]> properties = new ArrayList<Object[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new Object[] { name, value });
		return this;
	}
}
