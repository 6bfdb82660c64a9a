package ralmetix.AndroidHelper.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reading and writing of business-card tags. MIFARE Classic 1K tags use the NFC Forum layout:
 * sector 0 holds the MAD, sectors 1-15 hold the NDEF TLV (03 length message FE) in their data
 * blocks, and each sector trailer holds key A, the access bits and key B.
 */
public class NFCHelper {

	private static final byte[] MAD_KEY_A = MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY;
	private static final byte[] NDEF_KEY_A = MifareClassic.KEY_NFC_FORUM;
	// Data blocks readable with key A or B; with lockWithKeyB they can be written with key B only.
	private static final byte[] ACCESS_KEY_A_WRITE = { (byte) 0x7F, (byte) 0x07, (byte) 0x88 };
	private static final byte[] ACCESS_KEY_B_WRITE = { (byte) 0x78, (byte) 0x77, (byte) 0x88 };

	/**
	 * Uppercase hex without separators.
	 */
	public static String getHexString(byte[] raw) {
		return ConversionHelper.getHexString(raw);
	}

	/**
	 * UID of the discovered tag as uppercase hex, or null when the intent carries none.
	 */
	public static String parseTagCode(Intent intent) {
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
			id = ((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)).getId();
		}
		return id != null ? getHexString(id) : null;
	}

	public static NFCWriter.WriteResult writeToNdefTag(NdefMessage message, Tag tag) {
		Ndef ndef = Ndef.get(tag);
		try {
			ndef.connect();
		} catch (Exception e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.CouldNotConnect, tag);
		}
		try {
			if (!ndef.isWritable()) {
				return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.TagNotWritable, tag);
			}
			if (ndef.getMaxSize() < message.toByteArray().length) {
				return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.CouldNotWrite, tag);
			}
			ndef.writeNdefMessage(message);
			return new NFCWriter.WriteResult(true, null, tag);
		} catch (TagLostException e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.TagRemoved, tag);
		} catch (Exception e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.CouldNotWrite, tag);
		} finally {
			close(ndef);
		}
	}

	public static NFCWriter.WriteResult writeToNdefFormattableTag(NdefMessage message, Tag tag) {
		NdefFormatable formatable = NdefFormatable.get(tag);
		if (formatable == null) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.TagNotNdefFormattable, tag);
		}
		try {
			formatable.connect();
		} catch (Exception e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.CouldNotConnect, tag);
		}
		try {
			formatable.format(message);
			return new NFCWriter.WriteResult(true, null, tag);
		} catch (TagLostException e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.TagRemoved, tag);
		} catch (Exception e) {
			return new NFCWriter.WriteResult(false, NFCWriter.WriteResult.FailureReason.CouldNotWrite, tag);
		} finally {
			close(formatable);
		}
	}

	/**
	 * Writes the message to a MIFARE Classic tag in the NFC Forum layout and puts keyB into every
	 * sector trailer. A sector is opened with the NFC Forum / MAD key A, the transport key or keyB
	 * (a tag written before). Returns false when a sector cannot be opened or written.
	 */
	public static boolean writeNdefChangeKeyB(Tag tag, NdefMessage message, byte[] keyB, boolean lockWriteWithKeyB) throws TagLostException {
		MifareClassic mifare = MifareClassic.get(tag);
		if (mifare == null) {
			return false;
		}
		try {
			mifare.connect();
			byte[] ndef = message.toByteArray();
			ByteArrayOutputStream tlv = new ByteArrayOutputStream();
			tlv.write(0x03);
			if (ndef.length < 0xFF) {
				tlv.write(ndef.length);
			} else {
				tlv.write(0xFF);
				tlv.write(ndef.length >> 8);
				tlv.write(ndef.length & 0xFF);
			}
			tlv.write(ndef);
			tlv.write(0xFE);
			int sectors = mifare.getSectorCount();
			byte[] data = Arrays.copyOf(tlv.toByteArray(), (sectors - 1) * 3 * MifareClassic.BLOCK_SIZE);
			if (tlv.size() > data.length) {
				return false;
			}

			// MAD: CRC, info byte, then the NDEF application id 03 E1 for each data sector.
			byte[] mad = new byte[2 * MifareClassic.BLOCK_SIZE];
			mad[1] = 0x01;
			for (int s = 1; s < 16; s++) {
				mad[2 * s] = 0x03;
				mad[2 * s + 1] = (byte) 0xE1;
			}
			mad[0] = madCrc(mad);
			if (!authenticate(mifare, 0, MAD_KEY_A, keyB)) {
				return false;
			}
			mifare.writeBlock(1, Arrays.copyOfRange(mad, 0, 16));
			mifare.writeBlock(2, Arrays.copyOfRange(mad, 16, 32));
			mifare.writeBlock(3, trailer(MAD_KEY_A, ACCESS_KEY_B_WRITE, (byte) 0xC1, keyB));

			for (int s = 1; s < sectors; s++) {
				if (!authenticate(mifare, s, NDEF_KEY_A, keyB)) {
					return false;
				}
				int block = mifare.sectorToBlock(s);
				for (int b = 0; b < 3; b++) {
					int offset = ((s - 1) * 3 + b) * MifareClassic.BLOCK_SIZE;
					mifare.writeBlock(block + b, Arrays.copyOfRange(data, offset, offset + MifareClassic.BLOCK_SIZE));
				}
				mifare.writeBlock(block + 3, trailer(NDEF_KEY_A, lockWriteWithKeyB ? ACCESS_KEY_B_WRITE : ACCESS_KEY_A_WRITE, (byte) 0x40, keyB));
			}
			return true;
		} catch (TagLostException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(mifare);
		}
	}

	private static boolean authenticate(MifareClassic mifare, int sector, byte[] keyA, byte[] keyB) throws IOException {
		return (keyB != null && mifare.authenticateSectorWithKeyB(sector, keyB))
				|| mifare.authenticateSectorWithKeyA(sector, keyA)
				|| mifare.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT);
	}

	private static byte[] trailer(byte[] keyA, byte[] access, byte gpb, byte[] keyB) {
		byte[] trailer = new byte[MifareClassic.BLOCK_SIZE];
		System.arraycopy(keyA, 0, trailer, 0, 6);
		System.arraycopy(access, 0, trailer, 6, 3);
		trailer[9] = gpb;
		System.arraycopy(keyB, 0, trailer, 10, 6);
		return trailer;
	}

	// CRC-8 of the MAD (polynomial 0x1D, preset 0xC7) over every byte after the CRC byte.
	private static byte madCrc(byte[] mad) {
		int crc = 0xC7;
		for (int i = 1; i < mad.length; i++) {
			crc ^= mad[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}

	/**
	 * Data blocks of sectors 1 onwards, as far as the sectors open with keyB or keyA.
	 */
	private static byte[] readDataSectors(MifareClassic mifare, byte[] keyA, byte[] keyB) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int s = 1; s < mifare.getSectorCount(); s++) {
			boolean open = (keyB != null && mifare.authenticateSectorWithKeyB(s, keyB))
					|| (keyA != null && mifare.authenticateSectorWithKeyA(s, keyA));
			if (!open) {
				break;
			}
			int block = mifare.sectorToBlock(s);
			for (int b = 0; b < mifare.getBlockCountInSector(s) - 1; b++) {
				data.write(mifare.readBlock(block + b));
			}
		}
		return data.toByteArray();
	}

	private static void close(android.nfc.tech.TagTechnology technology) {
		try {
			technology.close();
		} catch (Exception e) {
		}
	}

	public static class BCardHelper {

		public static class ReadResult {
			private boolean readDone;
			private String readResult;

			public ReadResult(boolean readDone, String readResult) {
				this.readDone = readDone;
				this.readResult = readResult;
			}

			public boolean isReadDone() {
				return readDone;
			}

			public void setReadDone(boolean readDone) {
				this.readDone = readDone;
			}

			/**
			 * The decrypted BCard record text, or the vCard text the caller put in.
			 */
			public String getReadResult() {
				return readResult;
			}
		}

		/**
		 * Decrypts the first "bcard.net:bcard" record with the event's key. Other records (vCard)
		 * are left to the caller: then the result is not done.
		 */
		public static ReadResult readNdef(String decryptionKey, NdefMessage[] messages) {
			if (messages != null) {
				for (NdefMessage message : messages) {
					for (NdefRecord record : message.getRecords()) {
						if (record.getTnf() == BCardRecord.TNF && Arrays.equals(record.getType(), BCardRecord.RECORD_TYPE.getBytes())) {
							try {
								String text = XTEA.Decrypt(record.getPayload().clone(), decryptionKey);
								if (text.length() > 0) {
									return new ReadResult(true, text);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			return new ReadResult(false, null);
		}

		/**
		 * Reads a MIFARE Classic 1K tag that Android delivered without NDEF: the data sectors are
		 * opened with keyB (or keyA, or the NFC Forum key), the NDEF TLV is taken out and its BCard
		 * record decrypted with the key BCardRecord writes with.
		 */
		public static ReadResult read1kTag(Tag tag, byte[] keyA, byte[] keyB) {
			MifareClassic mifare = MifareClassic.get(tag);
			if (mifare == null) {
				return new ReadResult(false, null);
			}
			try {
				mifare.connect();
				byte[] data = readDataSectors(mifare, keyA != null ? keyA : NDEF_KEY_A, keyB);
				int i = 0;
				// TLVs: 00 is padding, FE ends, 03 is the NDEF message; others are skipped.
				while (i < data.length && (data[i] & 0xFF) != 0xFE) {
					int type = data[i] & 0xFF;
					if (type == 0x00) {
						i++;
						continue;
					}
					int length = data[i + 1] & 0xFF;
					int start = i + 2;
					if (length == 0xFF) {
						length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
						start = i + 4;
					}
					if (type == 0x03) {
						NdefMessage message = new NdefMessage(Arrays.copyOfRange(data, start, start + length));
						return readNdef(BCardRecord.encryptionKey, new NdefMessage[] { message });
					}
					i = start + length;
				}
			} catch (IOException | FormatException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				close(mifare);
			}
			return new ReadResult(false, null);
		}

		/**
		 * Reads an organiser (FIRA) badge: a MIFARE Classic tag whose data sectors open with the
		 * given key A and hold the card text in the BCard field layout, unencrypted, ended by 0x00.
		 * Returns null when the tag is missing or is not such a card.
		 */
		public static Person ReadFIRACardData(Tag tag, byte[] key) {
			if (tag == null || key == null || key.length != 6) {
				return null;
			}
			MifareClassic mifare = MifareClassic.get(tag);
			if (mifare == null) {
				return null;
			}
			try {
				mifare.connect();
				byte[] data = readDataSectors(mifare, key, null);
				int end = 0;
				while (end < data.length && data[end] != 0x00) {
					end++;
				}
				if (end > 0) {
					return BCardRecord.parse(new String(data, 0, end, "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(mifare);
			}
			return null;
		}

		/**
		 * Reads a FIRA virtual badge: the payload of a message's first record, AES-128 (CBC,
		 * PKCS#5) encrypted with key1 and the IV key2, holding the card text in the BCard field
		 * layout. Returns null when no record decrypts.
		 */
		public static Person readFIRAvirtualCardData(byte[] key1, byte[] key2, NdefMessage[] messages) {
			for (NdefMessage message : messages) {
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key1, "AES"), new IvParameterSpec(key2));
					byte[] text = cipher.doFinal(message.getRecords()[0].getPayload());
					return BCardRecord.parse(new String(text, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
