package ralmetix.MyFair.services;

import java.util.Date;

/**
 * One scan row of the BLiveTag service provider (BCardContract.CONTENT_URI_TABLE), filled from
 * its cursor by BCardContract.bCardCursorToBLiveTagServiceData and read by BLiveTagServiceSync.
 */
public class BLiveTagServiceData {

	private String BLiveTagID;
	private String EventID;
	private Date ScanDate;
	private byte[] CardData;
	private int DataType;
	private String CompanyID;
	private Date CreateDate;

	public String getBLiveTagID() {
		return BLiveTagID;
	}

	public void setBLiveTagID(String bLiveTagID) {
		BLiveTagID = bLiveTagID;
	}

	public String getEventID() {
		return EventID;
	}

	public void setEventID(String eventID) {
		EventID = eventID;
	}

	public Date getScanDate() {
		return ScanDate;
	}

	public void setScanDate(Date scanDate) {
		ScanDate = scanDate;
	}

	public byte[] getCardData() {
		return CardData;
	}

	public void setCardData(byte[] cardData) {
		CardData = cardData;
	}

	public void setDataType(int dataType) {
		DataType = dataType;
	}

	public String getCompanyID() {
		return CompanyID;
	}

	public void setCompanyID(String companyID) {
		CompanyID = companyID;
	}

	public void setCreateDate(Date createDate) {
		CreateDate = createDate;
	}
}
