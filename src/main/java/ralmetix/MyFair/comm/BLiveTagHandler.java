package ralmetix.MyFair.comm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagLiveDataCommand;
import gr.ralmetix.btagcommunicationapi.commands.BLiveTagPacket;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagLiveData;
import gr.ralmetix.btagcommunicationapi.commands.response.BLiveTagCardDataCommand;

import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ui.ScreenMainActivity;
import ralmetix.MyFair.ui.ScreenSampleScan;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Handler of the BLiveTag reader link (BluetoothCommunicator). Once the reader is connected it
 * opens the link's streams and polls them; the bytes received are cut into BLiveTagPackets, and the
 * card of each live or downloaded record goes to the screen in front as a BLive tag read, or to
 * the sample scan screen while that is open.
 */
public class BLiveTagHandler extends Handler {

	private static final int POLL_INTERVAL = 200;

	private final ScreenMainActivity host;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public BLiveTagHandler(ScreenMainActivity host) {
		super(Looper.getMainLooper());
		this.host = host;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case CommConst.HANDLER_MSG_CLIENT_DEVICE_CONNECTED:
			case CommConst.HANDLER_MSG_SERVER_DEVICE_CONNECTED:
				CommonHelper.setConnectedDevice((BluetoothDevice) msg.getData().getParcelable("CONNECTED_DEVICE"));
				startReceiving();
				break;
			case CommConst.HANDLER_MSG_DATA_RECEIVED:
				for (byte[] chunk : (Vector<byte[]>) msg.getData().getSerializable(CommConst.EXTRA_BUNDLE_RECEIVED_DATA))
					received.write(chunk, 0, chunk.length);
				readPackets();
				break;
			case CommConst.HANDLER_MSG_CONNECTION_LOST:
				CommonHelper.getBluetoothCommunicator().disconnect();
				break;
			case CommConst.HANDLER_MSG_DEVICE_DISCONNECTED:
			case CommConst.HANDLER_MSG_FAIL_TO_CONNECT:
				CommonHelper.setConnectedDevice(null);
				received.reset();
				Toast.makeText(host.getApplicationContext(), msg.what == CommConst.HANDLER_MSG_FAIL_TO_CONNECT ? "Unable to connect to the reader" : "Reader disconnected", Toast.LENGTH_LONG).show();
				break;
			case CommConst.HANDLER_MSG_GENERAL_ERROR:
			case CommConst.HANDLER_MSG_BLUETOOTH_ERROR:
				Toast.makeText(host.getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * receive() only drains the bytes already waiting, so it is called every POLL_INTERVAL ms while
	 * the reader stays connected.
	 */
	private void startReceiving() throws Exception {
		final BluetoothCommunicator communicator = CommonHelper.getBluetoothCommunicator();
		communicator.openConnectionInputStream();
		communicator.openConnectionOutputStream();
		Thread poller = new Thread(new Runnable() {
			public void run() {
				try {
					while (CommonHelper.getConnectedDevice() != null) {
						communicator.receive();
						Thread.sleep(POLL_INTERVAL);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		poller.setName("BLiveTagReceiver");
		poller.start();
	}

	/**
	 * Each complete frame (00 FF LEN LCS TFI CMD DATA DCS, or 00 FF FF FF LENhi LENlo LCS ... for
	 * long ones, or the 4-byte ACK 00 FF 00 FF) is parsed on its own; an incomplete one waits for
	 * more bytes and anything before a 00 FF header is dropped.
	 */
	private void readPackets() {
		byte[] data = received.toByteArray();
		int start = 0;
		while (data.length - start >= 4) {
			if (data[start] != 0 || data[start + 1] != (byte) 0xFF) {
				start++;
				continue;
			}
			int size;
			if (data[start + 2] == 0 && data[start + 3] == (byte) 0xFF)
				size = 4;
			else if (data[start + 2] == (byte) 0xFF && data[start + 3] == (byte) 0xFF) {
				if (data.length - start < 6)
					break;
				size = 8 + (((data[start + 4] & 0xFF) << 8) | (data[start + 5] & 0xFF));
			}
			else
				size = 5 + (data[start + 2] & 0xFF);
			if (data.length - start < size)
				break;
			Object command = new BLiveTagPacket(Arrays.copyOfRange(data, start, start + size)).getCommand();
			if (command instanceof BLiveTagLiveDataCommand)
				cardRead(((BLiveTagLiveDataCommand) command).getData());
			else if (command instanceof BLiveTagCardDataCommand)
				for (BLiveTagLiveData record : ((BLiveTagCardDataCommand) command).getData())
					cardRead(record);
			start += size;
		}
		received.reset();
		received.write(data, start, data.length - start);
	}

	private void cardRead(BLiveTagLiveData record) {
		// While the sample scan screen is open the card's raw data goes to it as hex text, readable or not.
		if (CommonHelper.isSampleScanReading()) {
			host.startActivity(new Intent(host, ScreenSampleScan.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra(ScreenSampleScan.EXTRA_SAMPLE_SCAN_DATA, NFCHelper.getHexString(record.getRawDataBytes())));
			return;
		}
		NFCHelper.BCardHelper.ReadResult result = readCardData(record.getRawDataBytes());
		if (result != null && result.isReadDone() && host.getFragmentListener() != null)
			host.getFragmentListener().onTagRead(null, result, null, 1, null, true);
		else
			Toast.makeText(host.getApplicationContext(), "Unreadable card", Toast.LENGTH_LONG).show();
	}

	/**
	 * The card a reader record holds: its data is the badge's NDEF message, whose BCard record is
	 * decrypted with the selected event's key (reader type 1). Null when the data is no NDEF
	 * message.
	 */
	public static NFCHelper.BCardHelper.ReadResult readCardData(byte[] data) {
		try {
			return NFCHelper.BCardHelper.readNdef(CommonHelper.getSelectedEvent().getDecryptionKey(), new NdefMessage[] { new NdefMessage(data) });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
