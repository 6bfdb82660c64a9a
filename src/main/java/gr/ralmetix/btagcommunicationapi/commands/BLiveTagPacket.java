package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagCalibrationResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagCardDataCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagGetEEPROMStatusResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagGetFirmwareResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagGetTimeResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagReadRegisterResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagResetEEPROMResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagSetRegistersDefaultResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagSetTimeResponseCommand;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagWriteRegisterResponseCommand;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A wrapper class for messages which are sent in
 * both directions between the host and the live tag device.
 */
public class BLiveTagPacket {
	/* Header and TFI definitions; the TFI depends on the packet's flow direction */
	public static byte[] PACKET_HEADER = {(byte) 0x00, (byte) 0xFF};
	public static byte[] PACKET_EXTENDED_PACKET_HEADER = {(byte) 0xFF, (byte) 0xFF};
	public static byte PACKET_TFI_OUTGOING = (byte) 0xD4;
	public static byte PACKET_TFI_INCOMING = (byte) 0xD5;
	
	/* The TFI number is used to characterise the flow's direction: from the
	   host to the live-tag device or vice-versa. */
	private byte TFI;

	/* This field contains the length of the Data subpacket (one byte, or two for extended packets) */
	private byte[] lengthBytes;

	/* This field is the Length Check Sum (LCS) byte is used for error detection of the Data Length field.
	   It contains the 2's complement of the sum of the LEN bytes */
	private byte lengthChecksum;
	
	/* The command type */
	private BLiveTagCommand<?> command;
	
	/* Each data packet is verified with a Data Checksum (DCS) field.
	   It contains the 2's complement of the sum of TFI + command type + command data */
	private byte dataChecksum;
	
	/* Default empty constructor */
	public BLiveTagPacket() {}
	
	public BLiveTagPacket(InputStream bais) {
		this(bais, false);
	}
	
	public BLiveTagPacket(InputStream bais, boolean hasLargeUID) {
		byte[] bb = new byte[2];
		lengthBytes = new byte[1];
		try {
			bais.read(bb);
			if (ArrayUtils.isEquals(bb, PACKET_HEADER)) {
				ReadPacketLengthAndChecksum(bais);
				int bytesRemain = bais.available();
				if (lengthBytes[0] == 0 && lengthChecksum == (byte) 0xFF && bytesRemain == 0) {
					command = new BLiveTagACKCommand(bais);
				} else {
				// An ACK may be followed by another packet, so its header is read again
					if (lengthBytes[0] == 0 && lengthChecksum == (byte) 0xFF) {
						bais.read(bb);
						
						if (ArrayUtils.isEquals(bb, PACKET_HEADER)) {
							ReadPacketLengthAndChecksum(bais);
						} else {
							/* Otherwise leave the packet without a command */
							return;
						}
					}
					TFI = (byte) bais.read();
					
					switch (TFI) {
					case (byte) 0xD5:
						byte commandType = (byte) bais.read();
						
						switch (commandType) {
						case (byte) 0xA4:
						case (byte) 0xA5:
						case (byte) 0xBF:
						case (byte) 0xD3:
						case (byte) 0xD5:
						case (byte) 0xEC:
						case (byte) 0xED:
						case (byte) 0xEE:
						case (byte) 0xEF:
							command = new BLiveTagLiveDataCommand(commandType, bais, hasLargeUID);
							break;
						case (byte) 0xB3:
							command = new BLiveTagGetFirmwareResponseCommand(bais);
							break;
						case (byte) 0xB5:
							command = new BLiveTagCardDataCommand(bais, hasLargeUID);
							break;
						case (byte) 0xB9:
							command = new BLiveTagResetEEPROMResponseCommand(bais);
							break;
						case (byte) 0xE1:
							command = new BLiveTagWriteRegisterResponseCommand(bais);
							break;
						case (byte) 0xE3:
							command = new BLiveTagReadRegisterResponseCommand(bais);
							break;
						case (byte) 0xE5:
							command = new BLiveTagGetEEPROMStatusResponseCommand(bais);
							break;
						case (byte) 0xE7:
							command = new BLiveTagGetTimeResponseCommand(bais);
							break;
						case (byte) 0xE9:
							command = new BLiveTagSetTimeResponseCommand(bais);
							break;
						case (byte) 0xEB:
							command = new BLiveTagSetRegistersDefaultResponseCommand(bais);
							break;
						case (byte) 0xF5:
							command = new BLiveTagCalibrationResponseCommand(bais);
							break;
						}
						break;
					default : 
						command = new BLiveTagErrorCommand(TFI, bais);
						break;
					}
					
					dataChecksum = (byte) bais.read();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* Reads only the length byte(s) and checksum byte for a given packet */
	protected void ReadPacketLengthAndChecksum(InputStream bais) {
		try {
			bais.read(lengthBytes);
			
			lengthChecksum = (byte) bais.read();
			
			/* Packets with extended length field start with the extended packet header bytes */
			if (lengthBytes[0] == (byte) 0xFF && lengthChecksum == (byte) 0xFF) {
				lengthBytes = new byte[2];
				bais.read(lengthBytes);
				
				lengthChecksum = (byte) bais.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This constructor spares the
	 * executing code from manually creating a <code>InputStream</code> instance each time
	 *
	 * @param rawBytes this method invokes the two-parameter constructor, using <code>ByteArrayInputStream</code>
	 */
	/* Receiving data packets */
	public BLiveTagPacket(byte[] rawBytes) {
		this(new ByteArrayInputStream(rawBytes), false);
	}
	
	public BLiveTagPacket(byte[] rawBytes, boolean hasLargeUID) {
		this(new ByteArrayInputStream(rawBytes), hasLargeUID);
	}
	
	/* Transmitting data packets to B-TAG */
	public BLiveTagPacket(BLiveTagCommand<?> command) {
		TFI = PACKET_TFI_OUTGOING;
		this.command = command;
	}
	
	public <T extends BLiveTagCommand<?>> T getCommand() {
		return (T) command;
	}
	
	/**
	 * This method will attempt to convert the packet to a byte array, so it
	 * can be sent via the B-Tag's communication protocol.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			baos.write(PACKET_HEADER);
			
			byte[] commandData = command.getBytes();
			
			/* The length also counts the TFI and command type bytes */
			Integer len = commandData.length + 2;
			
			/* Lengths above 0xFF are written as two bytes after the extended packet header */
			if (len > 0xFF) {
				baos.write(PACKET_EXTENDED_PACKET_HEADER);
				lengthBytes = new byte[2];
				/* Keep the two low-order bytes of the int */
				System.arraycopy(ConversionHelper.int2byte(len), 2, lengthBytes, 0, 2);
			} else {
				lengthBytes = new byte[1];
				lengthBytes[0] = len.byteValue();
			}
			
			Integer lcs = 0;
			for (byte b :lengthBytes) {
				lcs += b;
			}

			lengthChecksum = (byte) (~lcs.byteValue() + 1);
			
			Integer dcs = 0;

			for (byte b : commandData) {
			 dcs += b;
			}
			dcs += TFI + command.commandType;
			dataChecksum = (byte) (~dcs.byteValue() + 1);
			
			baos.write(lengthBytes);
			baos.write(lengthChecksum);
			baos.write(TFI);
			baos.write(command.getCommandType());
			baos.write(commandData);
			baos.write(dataChecksum);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
}
