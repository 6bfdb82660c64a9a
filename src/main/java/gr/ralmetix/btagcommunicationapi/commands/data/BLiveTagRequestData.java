/*
 * Builds the 4-byte request payload naming the first card and how many cards to return.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

import ralmetix.AndroidHelper.lang.ConversionHelper;

public class BLiveTagRequestData {

	private int firstCard;
	private Integer numberOfCards;

	public BLiveTagRequestData(int firstCard, Integer numberOfCards) {
		this.firstCard = firstCard;
		this.numberOfCards = numberOfCards;
	}

	/**
	 * @return the bytes to be sent to the live tag
	 */
	public byte[] getBytes(){

		// Bytes 0-1 hold the first card and bytes 2-3 the count, each copied from the last two
		// bytes of int2byte's array; a null count sends 0xFF 0xFF.
		byte[] bytes = new byte[4];
		
		if(numberOfCards == null){
			bytes[3] = (byte) 0xFF;
	    	bytes[2] = (byte) 0xFF;
		}else{
			byte[] numOfCardsBytes = ConversionHelper.int2byte(numberOfCards);
	    	System.arraycopy(numOfCardsBytes, 2, bytes, 2, 2);
		}
		
		byte[] temp = ConversionHelper.int2byte(firstCard);
		
    	System.arraycopy(temp, 2, bytes, 0, 2);
		
		return bytes;
	}
}
