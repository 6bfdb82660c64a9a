/*
 * Builds a SOAP 1.2 envelope whose body is one request object for a single method call. Callers
 * add that call's parameters through addProperty, and the constructor registers marshallers for
 * numeric values.
 */
package net.belnenex.ksoap2;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MySoapSerializationEnvelope extends SoapSerializationEnvelope {
    /**
     * This is the same object set as the envelope's output body, so properties added after
     * construction still appear in the serialized request.
     */
    private final SoapObject request;

    public MySoapSerializationEnvelope(String nameSpace, String method_name) {
        this(nameSpace, method_name, 0, "");
    }

    public MySoapSerializationEnvelope(String nameSpace, String method_name, int client, String sesskey) {
        super(SoapEnvelope.VER12);
        request = new SoapObject(nameSpace, method_name);
        // use .NET-style encoding
        this.dotNet = true;
        setOutputSoapObject(request);
        registerMyTypes();
    }

    public void addProperty(String name, Object value) {
        request.addProperty(name, value);
    }

    /**
     * Registers the marshallers for double, float and integer values.
     */
    protected void registerMyTypes() {
        new MarshalDouble().register(this);
        new MarshalFloat().register(this);
        new MarshalInteger().register(this);
    }
}
