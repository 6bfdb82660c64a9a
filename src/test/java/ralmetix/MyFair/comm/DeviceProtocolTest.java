/*
 * Checks the BLiveTag byte protocol and the printer text layouts without any device. The helpers
 * build device frames and card records byte by byte, the protocol library parses them back into
 * live data, and PrintRecord is driven through a printer that captures its text. deviceFrame wraps
 * a body in length and data checksums, record lays out one card, and liveFrame puts one record
 * behind a status byte. DevicesTest reuses these builders to feed a simulated reader. The print
 * check compares the captured text for several styles against fixed strings built from one card
 * and one answer list.
 */
package ralmetix.MyFair.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvavia.bcardreader.BluetoothPrinter;
import com.garvavia.bcardreader.PrintRecord;
import com.garvavia.bcardreader.PrintStyle;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagGetFirmwareCommand;
import gr.ralmetix.btagcommunicationapi.commands.BLiveTagLiveDataCommand;
import gr.ralmetix.btagcommunicationapi.commands.BLiveTagPacket;
import gr.ralmetix.btagcommunicationapi.commands.BLiveTagWriteRegisterCommand;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagLiveData;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagOperationModeRegister;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagCardDataCommand;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnswerSetSectionAnswer;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.QuestionInfo;

/**
 * The rules the device jobs rest on: BLiveTag frames both ways, and the text PrintRecord sends to
 * the printer in each print style.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

	/**
	 * Turns each pair of hex digits into one byte, so "0A0B" gives {0x0A, 0x0B}. An odd trailing
	 * digit is dropped because the array holds length / 2 bytes.
	 */
	static byte[] hex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A device frame: 00 FF LEN LCS (or FF FF LENhi LENlo LCS) D5 command body DCS. */
	public static byte[] deviceFrame(int command, byte[] body) {
		// LEN counts the body plus the D5 direction byte and the command byte, so a 3-byte body
		// gives 5.
		int len = body.length + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0xFF);
		// Longer bodies need the extended header. For len 300 (0x012C) it writes FF FF 01 2C and
		// then -(1 + 300), whose low byte 0xD3 makes 0x01 + 0x2C + 0xD3 sum to 0 modulo 256.
		if (len > 0xFF) {
			out.write(0xFF);
			out.write(0xFF);
			out.write(len >> 8);
			out.write(len);
			out.write(-((len >> 8) + len));
		} else {
			out.write(len);
			// ByteArrayOutputStream keeps only the low 8 bits, so len 5 gives LCS 0xFB and LEN +
			// LCS is 0 modulo 256.
			out.write(-len);
		}
		// The data checksum covers D5, the command and every body byte. Body bytes add as signed
		// values, which leaves the sum unchanged modulo 256.
		int sum = 0xD5 + command;
		out.write(0xD5);
		out.write(command);
		for (byte b : body)
			sum += b;
		out.write(body, 0, body.length);
		// Negating the sum makes the covered bytes plus DCS add up to 0 modulo 256: for command
		// 0xA4 and body {00} the sum is 0x179 and DCS is 0x87.
		out.write(-sum);
		return out.toByteArray();
	}

	/** A card record: info, id, 2024-03-05 09:07:01 (Tue), data type 20 (NDEF), company, event, unit 0A0B0C0D, data, trailer. */
	public static byte[] record(int id, int company, int event, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		// The record ID goes out as two big-endian bytes, so 7 becomes 00 07 and any bits above 16
		// are lost.
		out.write(id >> 8);
		out.write(id);
		out.write(hex("01070903050307E8"), 0, 8);
		out.write(0x20);
		// Company and event follow as four big-endian bytes each, so 123456 becomes 00 01 E2 40.
		for (int value : new int[] { company, event })
			for (int shift = 24; shift >= 0; shift -= 8)
				out.write(value >> shift);
		out.write(hex("0A0B0C0D"), 0, 4);
		// A two-byte big-endian data length follows, which the parser needs to find where each
		// record ends when several records follow each other in one download.
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(data, 0, data.length);
		out.write(0);
		return out.toByteArray();
	}

	/** An unsolicited live read: status 00 and one record. */
	public static byte[] liveFrame(byte[] record) {
		// Uses command 0xA4 with a zero status byte before the record.
		return deviceFrame(0xA4, concat(new byte[1], record));
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void hostFramesCarryLengthChecksumsAndRegisterValues() {
		// The expected bytes are complete host frames, so each comparison pins the header, both
		// checksums and the register value at once.
		assertArrayEquals(hex("00FF02FED4B27A"), new BLiveTagPacket(new BLiveTagGetFirmwareCommand((Void) null)).getBytes());
		// operation mode "store" written to register C1
		assertArrayEquals(hex("00FF04FCD4E0C1018A"),
				new BLiveTagPacket(new BLiveTagWriteRegisterCommand(new BTagOperationModeRegister(BTagOperationModeRegister.MODE_STORE))).getBytes());
	}

	@Test
	public void deviceFramesGiveTheirCardRecords() throws Exception {
		byte[] ndef = "NDEF".getBytes();
		// a live read after the device's ACK
		BLiveTagLiveDataCommand live = new BLiveTagPacket(concat(hex("00FF00FF"), liveFrame(record(7, 123456, 42, ndef)))).getCommand();
		BLiveTagLiveData card = live.getData();
		assertEquals(7, card.getRecordID());
		assertEquals(123456, card.getCompanyID());
		assertEquals(42, card.getEventID());
		assertEquals("0A0B0C0D", card.getUnitID());
		assertEquals(0x20, card.getDataType());
		// The time stamp is formatted through toDate in the default time zone, and the check
		// expects the same wall-clock fields that record wrote.
		assertEquals("2024-03-05 09:07:01", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(card.getTimeStamp().toDate()));
		assertArrayEquals(ndef, card.getRawDataBytes());

		// a download of 12 stored cards is longer than 255 bytes: extended length
		byte[][] records = new byte[13][];
		// The first part is the one-byte status that precedes the records in a 0xB5 download.
		records[0] = new byte[1];
		for (int i = 1; i <= 12; i++)
			records[i] = record(i, 1, 2, ("card number " + i).getBytes());
		byte[] frame = deviceFrame(0xB5, concat(records));
		// Each record is 27 bytes plus its data, which is 40 bytes for each of cards 1 to 9 alone.
		// len therefore passes 0xFF, and the third byte must be the FF marker of the extended
		// header.
		assertEquals(0xFF, frame[2] & 0xFF);
		// The parser must split the body into one BLiveTagLiveData per record by following each
		// record's length field.
		BLiveTagLiveData[] cards = ((BLiveTagCardDataCommand) new BLiveTagPacket(frame).getCommand()).getData();
		assertEquals(12, cards.length);
		assertEquals("card number 12", new String(cards[11].getRawDataBytes()));
	}

	static String print(BCardInfo card, AnswerSetItem[] answers, int style) {
		final StringBuilder printed = new StringBuilder();
		// An anonymous BluetoothPrinter built with null overrides write, so every string
		// PrintRecord sends is appended to printed in order instead of reaching a socket.
		PrintRecord.print(card, null, answers, "Visitor survey", style, new BluetoothPrinter(null) {
			@Override
			public void write(String value) {
				printed.append(value);
			}
		}, true);
		return printed.toString();
	}

	@Test
	public void recordsArePrintedInEachStyle() throws Exception {
		BCardInfo card = new BCardInfo();
		card.setBCardChip("B123");
		card.setSalutation("Dr");
		card.setFirstname("Ann");
		card.setLastname("Lee");
		card.setTitle("Buyer");
		card.setCompany("ACME");
		card.setAddress1("1 Main St");
		card.setCity("Berlin");
		card.setZip("10115");
		card.setPhone1("555");
		card.setEmail("ann@x.org");
		card.setScanDate(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2024/03/05 09:07"));

		// This answer is marked as not answered, so the answered-only style leaves it out, while
		// the all-qualifiers style still lists its question.
		AnswerSetAnswer unanswered = new AnswerSetAnswer(0, new QuestionInfo(UUID.randomUUID(), "Budget?", 10), null, null, null, null, null, null, null);
		unanswered.setAnswered(false);
		QuestionInfo satisfied = new QuestionInfo(UUID.randomUUID(), "Satisfied?", 20);
		Info<UUID> service = new Info<UUID>(UUID.randomUUID(), "Service");
		AnswerSetItem[] answers = {
				new AnswerSetAnswer(0, new QuestionInfo(UUID.randomUUID(), "Interested?", 10), null, "Yes please", null, null, null, null, null),
				new AnswerSetAnswer(0, new QuestionInfo(UUID.randomUUID(), "Visit date?", 50), null, null, null,
						new SimpleDateFormat("yyyy/MM/dd").parse("2024/03/06"), null, null, null),
				unanswered,
				new AnswerSetAnswer(0, new QuestionInfo(UUID.randomUUID(), "Products?", 30), null, null, null, null, new String[] { "Drills", "Saws" }, null, null),
				new AnswerSetSectionAnswer(1, new Info<UUID>(UUID.randomUUID(), "Ratings"), new Info[] { service, new Info<UUID>(UUID.randomUUID(), "Price") },
						new QuestionInfo[] { satisfied }, new AnswerSetAnswer[] { new AnswerSetAnswer(0, satisfied, service.getiD(), null, null, null, null, null, true) }),
				new AnswerSetAnswer(0, new QuestionInfo(UUID.randomUUID(), "Units?", 20), null, null, 1500.0, null, null, null, null) };

		// The label style is pinned to its exact text, including the literal null on the city line
		// and the form feed that ends it.
		assertEquals("B123\n\n\nAnn Lee\nBuyer\nACME\n1 Main St\nBerlin, null 10115\n555\nann@x.org\n\f", print(card, answers, PrintStyle.LABEL_FORM));
		String head = "Badge ID: B123\nDate/Time: 2024/03/05 09:07\nName: Dr Ann Lee\n";
		assertEquals(head + "Email: ann@x.org\n\n\n\n\n", print(card, answers, PrintStyle.SHORT_FORM));
		String contact = head + "Title: Buyer\nCompany: ACME\n\nAddress:\n1 Main St\nBerlin\n10115\nPhone: 555\nEmail: ann@x.org\n\n";
		assertEquals(contact + "\n\n\n\n", print(card, answers, PrintStyle.LONG_FORM_NO_QUALIFIERS));
		// Question numbers follow item positions: the unanswered third item is left out, but the
		// next question still prints as 4. The date comes out day first, 1500.0 prints without
		// decimals, and a section answer marks its chosen row with _X_.
		assertEquals(contact + "\nVisitor survey:\n1.Interested?\n    - Yes please\n2.Visit date?\n    - 06/03/2024\n"
				+ "4.Products?\n    - Drills\n    - Saws\n5.Ratings\n  1.Satisfied?\n    - Service _X_\n6.Units?\n    - 1500\n\n\n\n\n",
				print(card, answers, PrintStyle.LONG_FORM_WITH_QUALIFIERS));
		// This style also lists the unanswered question and prints the chosen products with an X
		// column, and contains limits the check to that part.
		assertTrue(print(card, answers, PrintStyle.LONG_FORM_ALL_QUALIFIERS)
				.contains("    - 06/03/2024\n3.Budget?\n4.Products?\n    - Drills   X  \n    - Saws   X  \n5.Ratings\n"));
	}
}
