/*
 * Checks that NFCHelper.BCardHelper reads badge data back from NDEF messages and MIFARE Classic 1K
 * tags. An encrypted BCard record decodes into BCardInfo fields. readNdef refuses a vCard record,
 * which VCardRecord parses instead. A tag written with a new key B reads back raw. FIRA cards,
 * either a raw 1K layout under one sector key or an AES-encrypted virtual record, yield a Person
 * only with the right keys. The 1K chip is played by mifareTag, a proxy of the tag service working
 * on the byte array from blankCard, so a test can inspect card memory after a write.
 */
package ralmetix.AndroidHelper.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralmetix.AndroidHelper.Person;
import ralmetix.MyFair.model.BCardInfo;

/**
 * Badge reading as the scan screens chain it: the encrypted BCard NDEF record, the vCard record,
 * a MIFARE Classic 1K tag written by the library and read raw, and FIRA cards (physical and
 * virtual). Records are made with the project's own record classes; a MIFARE 1K chip is played
 * by an in-memory card behind the tag service.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagReadTest {

	/**
	 * Four bytes that parseTagCode turns into the upper-case hex string 041A2B3C, two digits per
	 * byte.
	 */
	private static final byte[] UID = { 0x04, 0x1A, 0x2B, 0x3C };
	/**
	 * The key B the write test sets on the tag; the FIRA test uses it as a key that card does not
	 * hold.
	 */
	private static final byte[] KEY_B = { 1, 2, 3, 4, 5, 6 };

	private static Person person() {
		Person p = new Person("CHIP-77", "Anna", "Müller", "Acme GmbH");
		p.setEventID("EV7");
		p.setEmail("anna@acme.test");
		p.setPhone("+49 30 1234");
		p.setMobile("+49 170 5678");
		return p;
	}

	private static NdefMessage message(BaseNdefRecord record) {
		// Wraps one record in a message with an empty ID, taking TNF, type and payload from the
		// project's record class.
		return new NdefMessage(new NdefRecord[] { new NdefRecord(record.getTNF(), record.getRecordType(), new byte[0], record.getPayload()) });
	}

	@Test
	public void bcardRecordIsDecryptedAndVCardIsLeftToTheCaller() throws Exception {
		// A done result carries text that BCardInfo.Parse turns into fields.
		NFCHelper.BCardHelper.ReadResult result = NFCHelper.BCardHelper.readNdef(BCardRecord.encryptionKey,
				new NdefMessage[] { message(new BCardRecord(person())) });
		assertTrue(result.isReadDone());
		BCardInfo card = new BCardInfo();
		card.Parse(result.getReadResult());
		assertEquals("CHIP-77", card.getBCardChip());
		assertEquals("EV7", card.getEventID());
		assertEquals("Müller", card.getLastname());
		assertEquals("anna@acme.test", card.getEmail());

		NdefMessage vcard = message(new VCardRecord(person(), "EV7"));
		// The same call on a vCard message reports not done, so the caller must parse a vCard
		// payload itself, as the next lines do.
		assertFalse(NFCHelper.BCardHelper.readNdef(BCardRecord.encryptionKey, new NdefMessage[] { vcard }).isReadDone());
		Person read = VCardRecord.parse(vcard.getRecords()[0].getPayload());
		assertEquals("Anna", read.getFirstName());
		assertEquals("Acme GmbH", read.getCompanyName());
		assertEquals("+49 170 5678", read.getMobile());
		assertEquals("+49 30 1234", read.getPhone());
		assertEquals("EV7", read.getEventID());
	}

	@Test
	public void mifare1kTagWrittenWithKeyBIsReadBackRaw() throws Exception {
		byte[] memory = blankCard();
		Tag tag = mifareTag(memory);
		// On a blank card the read fails, so the later success comes from the write.
		assertFalse(NFCHelper.BCardHelper.read1kTag(tag, null, KEY_B).isReadDone());

		assertTrue(NFCHelper.writeNdefChangeKeyB(tag, message(new BCardRecord(person())), KEY_B, true));
		// Block 7 is the trailer of sector 1 (blocks 4 to 7), and bytes 10 to 15 of a trailer are
		// the key B that mifareTag checks for command 0x61.
		assertTrue(Arrays.equals(KEY_B, Arrays.copyOfRange(memory, 7 * 16 + 10, 7 * 16 + 16)));
		NFCHelper.BCardHelper.ReadResult result = NFCHelper.BCardHelper.read1kTag(tag, null, KEY_B);
		assertTrue(result.isReadDone());
		BCardInfo card = new BCardInfo();
		card.Parse(result.getReadResult());
		assertEquals("Anna", card.getFirstname());
		assertEquals("CHIP-77", card.getBCardChip());

		// parseTagCode takes the tag from the intent's EXTRA_TAG extra.
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		assertEquals("041A2B3C", NFCHelper.parseTagCode(intent));
	}

	@Test
	public void firaCardsAreReadWithTheirKeys() throws Exception {
		byte[] firaKey = { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6 };
		byte[] memory = blankCard();
		byte[] text = BCardRecord.encodeNdefContent(person()).getBytes("UTF-8");
		// Sets firaKey as key A (trailer bytes 0 to 5) of sectors 1 to 15. Sector 0 and every key
		// B stay FF, so KEY_B opens no sector and the later read with it returns null.
		for (int s = 1; s < 16; s++)
			System.arraycopy(firaKey, 0, memory, (s * 4 + 3) * 16, 6);
		// Lays the text out from block 4 over data blocks only: after a block where block % 4 == 2
		// it jumps by 2 past the trailer, giving blocks 4, 5, 6, 8, 9, 10, 12 and so on. The last
		// chunk copies only what remains; for example, 40 bytes fill blocks 4 and 5 and 8 bytes of
		// block 6.
		for (int i = 0, block = 4; i < text.length; i += 16, block += (block % 4 == 2) ? 2 : 1)
			System.arraycopy(text, i, memory, block * 16, Math.min(16, text.length - i));
		Tag tag = mifareTag(memory);
		Person p = NFCHelper.BCardHelper.ReadFIRACardData(tag, firaKey);
		assertEquals("CHIP-77", p.getiD());
		assertEquals("anna@acme.test", p.getEmail());
		assertNull(NFCHelper.BCardHelper.ReadFIRACardData(tag, KEY_B));
		// A null tag gives null rather than an exception.
		assertNull(NFCHelper.BCardHelper.ReadFIRACardData(null, firaKey));

		byte[] key1 = "0123456789abcdef".getBytes();
		byte[] key2 = "fedcba9876543210".getBytes();
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// key1 is the AES key and key2 the CBC IV; both are 16 bytes, so this is AES-128.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key1, "AES"), new IvParameterSpec(key2));
		NdefMessage virtual = new NdefMessage(new NdefRecord[] { NdefRecord.createExternal("fira", "badge", aes.doFinal(text)) });
		Person v = NFCHelper.BCardHelper.readFIRAvirtualCardData(key1, key2, new NdefMessage[] { virtual });
		assertEquals("CHIP-77", v.getiD());
		assertEquals("anna@acme.test", v.getEmail());
		// With key and IV swapped the reader returns null.
		assertNull(NFCHelper.BCardHelper.readFIRAvirtualCardData(key2, key1, new NdefMessage[] { virtual }));
	}

	/** 1K card with transport keys (FF..FF) in every sector trailer. */
	private static byte[] blankCard() {
		// 1024 bytes is 16 sectors of 4 blocks of 16 bytes; only the trailers (block s * 4 + 3)
		// are filled, and data blocks stay zero.
		byte[] memory = new byte[1024];
		for (int s = 0; s < 16; s++) {
			int t = (s * 4 + 3) * 16;
			Arrays.fill(memory, t, t + 16, (byte) 0xFF);
			// Bytes 6 to 9 are set after the fill, so bytes 0 to 5 (key A) and 10 to 15 (key B)
			// stay FF.
			memory[t + 6] = (byte) 0xFF;
			memory[t + 7] = 0x07;
			memory[t + 8] = (byte) 0x80;
			memory[t + 9] = 0x69;
		}
		return memory;
	}

	/**
	 * A MIFARE Classic 1K tag whose tag service answers the chip commands from memory: 60/61
	 * authenticate with the sector trailer's key A/B, 30 reads and A0 writes a block of the
	 * authenticated sector.
	 */
	private static Tag mifareTag(final byte[] memory) {
		// The sector last authenticated, or -1 when none is. It is held in an array so the lambda
		// can change it, and every transceive on this tag shares it.
		final int[] sector = { -1 };
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "transceive":
						byte[] cmd = (byte[]) args[1];
						// Masking to 0..255 lets codes such as 0xA0 compare as unsigned values.
						int block = cmd[1] & 0xFF;
						int cmdCode = cmd[0] & 0xFF;
						if (cmdCode == 0x60 || cmdCode == 0x61) {
							// Authenticating any block checks the key in its sector's trailer; for
							// example, block 5 with 0x61 gives t = (4 + 3) * 16 + 10 = 122, key B
							// of sector 1.
							int t = ((block / 4) * 4 + 3) * 16 + (cmdCode == 0x60 ? 0 : 10);
							// The presented key is command bytes 6 to 11; bytes 2 to 5 are not
							// checked.
							boolean ok = Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), Arrays.copyOfRange(memory, t, t + 6));
							// A failed authentication also drops any earlier one.
							sector[0] = ok ? block / 4 : -1;
							return new TransceiveResult(ok ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, new byte[0]);
						}
						// Reads and writes need the block's sector to be the authenticated one;
						// otherwise the result is a failure with null data.
						if (block / 4 != sector[0])
							return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
						if (cmdCode == 0xA0)
							System.arraycopy(cmd, 2, memory, block * 16, 16);
						return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
								cmdCode == 0x30 ? Arrays.copyOfRange(memory, block * 16, block * 16 + 16) : new byte[0]);
					case "isTagUpToDate":
					case "isPresent":
						return true;
					default:
						// Any other call answers 0 when its result is an int and null otherwise.
						return method.getReturnType() == int.class ? 0 : null;
					}
				});
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		// Two technologies with one extras bundle each; the first bundle carries sak and atqa, and
		// 8 is the second technology listed, the one marked connected below.
		Tag tag = new Tag(UID, new int[] { 1, 8 }, new Bundle[] { nfcA, new Bundle() }, 1, 0L, service);
		// Robolectric's BasicTagTechnology.connect() does not mark the tag connected; do it here.
		tag.setConnectedTechnology(8);
		return tag;
	}
}
