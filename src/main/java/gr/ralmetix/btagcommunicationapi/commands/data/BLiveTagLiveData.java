/*
 * Parses one stored record from a stream: record id, timestamp, data type, company and event ids,
 * unit id, and a length-prefixed payload, all read in wire order from the same stream.
 * BLiveTagTimeStamp consumes its bytes partway through that sequence, so the stream must start at
 * the record's leading info byte. The empty constructor and the setters let a record be built by
 * hand instead.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

import ralmetix.AndroidHelper.lang.ConversionHelper;
import ralmetix.AndroidHelper.nfc.NFCHelper;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class BLiveTagLiveData {

	private int recordID;
	private BLiveTagTimeStamp timeStamp;
	private byte dataType;
	private int companyID;
	private int eventID;
	private String unitID;
	private byte[] rawDataBytes;

	/**
	 * Empty constructor
	 */
	public BLiveTagLiveData(){}

	/**
	 * 
	 * @param rawInput source to read data from
	 * @param largeUID whether the incoming UID is larger than 4 bytes (true if above 4 bytes)
	 */
	public BLiveTagLiveData(InputStream rawInput, boolean largeUID){

		byte[] recordIdBytes = new byte[2];
		byte[] dataLengthBytes = new byte[2];
		// The unit id is 12 bytes taken as text when largeUID is set, otherwise 4 bytes shown as
		// hex.
		byte[] unitIdBytes = largeUID?new byte[12]:new byte[4];
		byte[] companyIdBytes = new byte[4];
		byte[] eventIdBytes = new byte[4];

		try {

			System.out.println("--------- Parsing data record ------------------");

			rawInput.read(); //skipping info byte
			
			// A single read(byte[]) may return fewer bytes than requested; the count is only
			// printed, and any unfilled bytes stay 0 before conversion.
			int recordIdBytesRead = rawInput.read(recordIdBytes); //reading record id

			System.out.printf("-- recordIdBytesRead = %1$s \n", recordIdBytesRead);
			recordID = ConversionHelper.byteArrayToIntCompleteBytes(recordIdBytes);

			// Must come right after the record id, because the timestamp constructor reads its
			// fields from the current stream position.
			timeStamp = new BLiveTagTimeStamp(rawInput);

			dataType = (byte) rawInput.read();		// reading data type
			
			int companyIdBytesRead = rawInput.read(companyIdBytes); // reading company id
			System.out.printf("-- companyIdBytes = %1$s \n",companyIdBytesRead);
			
			companyID = ConversionHelper.byteArrayToIntCompleteBytes(companyIdBytes);

			int eventIdBytesRead = rawInput.read(eventIdBytes); // reading event id
			System.out.printf("-- eventIdBytes = %1$s \n",eventIdBytesRead);
			
			eventID = ConversionHelper.byteArrayToIntCompleteBytes(eventIdBytes);

			int unitIdBytesRead = rawInput.read(unitIdBytes); // reading unit id
			
			System.out.printf("-- unitIdBytes = %1$s \n",unitIdBytesRead);
			
			if(largeUID){
				// Decoded with the platform default charset; CR and LF characters are stripped on
				// the next step.
				unitID = new String(unitIdBytes);
			}else{
				unitID = NFCHelper.getHexString(unitIdBytes);
			}

			unitID = unitID.replaceAll("(\\r|\\n)", "");
			// An id that is empty or only whitespace after stripping becomes "FFFFFFFF".
			if(StringUtils.isBlank(unitID) || StringUtils.isBlank(StringUtils.trim(unitID))){
				unitID = "FFFFFFFF";
			}

			int dataLengthBytesRead = rawInput.read(dataLengthBytes);  //reading data length
			
			System.out.printf("-- dataLengthBytes = %1$s \n",dataLengthBytesRead);

			int bcardLength = ConversionHelper.byteArrayToIntCompleteBytes(dataLengthBytes);

			System.out.printf("expected bytes = %1$s \n",bcardLength);
			
			// The two-byte length sets the payload size; a length of 16, for example, reads 16
			// bytes before the trailing byte is skipped.
			rawDataBytes = new byte[bcardLength];

			int rawDataBytesRead = 0; // reading data;
			// Loops because read may return only part of the request; on end of stream (-1) it
			// stops, and the rest of the array stays zero.
			while (rawDataBytesRead < bcardLength) {
				int chunkRead = rawInput.read(rawDataBytes, rawDataBytesRead, bcardLength - rawDataBytesRead);
				if (chunkRead < 0) break;
				rawDataBytesRead += chunkRead;
			}

			System.out.printf("-- rawDataBytes = %1$s \n",rawDataBytesRead);

			rawInput.read(); //skipping trailing byte

			System.out.println("--------- Finished Parsing data record ------------------");

		} catch (Exception e) {
			// Any exception is printed and parsing stops there, so fields not yet reached keep
			// their defaults: null for objects and 0 for numbers.
			e.printStackTrace();
		}

	}

	public BLiveTagTimeStamp getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(BLiveTagTimeStamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public int getRecordID() {
		return recordID;
	}

	public void setRecordID(int recordID) {
		this.recordID = recordID;
	}

	public int getCompanyID() {
		return companyID;
	}

	public void setCompanyID(int companyID) {
		this.companyID = companyID;
	}

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public byte[] getRawDataBytes() {
		return rawDataBytes;
	}

	public void setRawDataBytes(byte[] rawDataBytes) {
		this.rawDataBytes = rawDataBytes;
	}
}
