/*
 * Holds four byte constants that name data-type codes; the class has no state or behavior.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

public class DataTypes {
	
	// data types
	public static final byte NDEF_MIFARE_CLASSIC = 0x00;
	public static final byte RAW_MIFARE_CLASSIC = 0x01;
	public static final byte NDEF = 0x20;
    public static final byte NDEF_ULTRALIGHT_NTAG = 0x30;
}
