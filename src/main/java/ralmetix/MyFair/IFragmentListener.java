/*
 * Callbacks for a scanned barcode value and for a tag read, which arrives with its UID, read
 * result, tag info and reader type.
 */
package ralmetix.MyFair;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.MyFair.model.TagInfo;

public interface IFragmentListener {
	
	public void onBarcodeRead(String value);

	public void onTagRead(String tagUID, NFCHelper.BCardHelper.ReadResult readResult,
			TagInfo tagInfo, int readerType, Person person, boolean isBLive);

}
