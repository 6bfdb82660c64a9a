package net.belnenex.ksoap2;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Marshal for xsd:int values, registered by MySoapSerializationEnvelope beside ksoap2's
 * MarshalFloat.
 */
public class MarshalInteger implements Marshal {

    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "int", Integer.class, this);
    }
}
