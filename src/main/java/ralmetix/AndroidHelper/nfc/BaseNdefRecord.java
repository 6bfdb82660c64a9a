/*
 * Base for records that NFC writers turn into NdefRecords: the type name format and type string
 * are fixed at construction and subclasses supply the payload. getRecordType encodes recordType
 * with the platform default charset on each call.
 */
package ralmetix.AndroidHelper.nfc;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseNdefRecord implements Parcelable {
	
	private short TNF;
	public String recordType;
	
	public BaseNdefRecord(short tnf, String recType) {
		this.TNF = tnf;
		this.recordType = recType;		
	}
	
	public BaseNdefRecord(Parcel in) {
	}
	
	public final short getTNF() {
		return TNF;
	}
	
	public final byte[] getRecordType() {
		return this.recordType.getBytes();
	}
	
	public abstract byte[] getPayload();
}
