package net.belnenex.ksoap2;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Marshal for xsd:double values, registered by MySoapSerializationEnvelope beside ksoap2's
 * MarshalFloat.
 */
public class MarshalDouble implements Marshal {

    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "double", Double.class, this);
    }
}
