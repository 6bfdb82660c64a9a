// Stands in for ksoap2's org.ksoap2.SoapEnvelope (no registry serves ksoap2): only the members
// net.belnenex.ksoap2's envelope and marshallers use.
package org.ksoap2;

/**
 * A SOAP envelope of one version with the object that goes into its body.
 */
public class SoapEnvelope {

	/** SOAP 1.2. */
	public static final int VER12 = 120;

	/** XML Schema namespace that simple types are mapped under. */
	public String xsd = "http://www.w3.org/2001/XMLSchema";

	public int version;

	/** The object written into the body of an outgoing message. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
