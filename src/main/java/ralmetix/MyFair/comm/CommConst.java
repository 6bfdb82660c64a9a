/*
 * Holds the values both sides of a Bluetooth link must agree on: the UUID and service name used
 * when listening and connecting, the bundle key under which received data is delivered, and the
 * integer codes posted to the Handler as message types. Each HANDLER_MSG code has a distinct
 * value, so a handler can switch on the message type without ambiguity.
 */
package ralmetix.MyFair.comm;

public final class CommConst {
	public final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	public final static String BLUETOOTH_SERVICE = "BCardReader";
	public final static String EXTRA_BUNDLE_RECEIVED_DATA = "RECEIVED_DATA";
	public final static int HANDLER_MSG_GENERAL_ERROR = 0;
	public final static int HANDLER_MSG_CLIENT_DEVICE_CONNECTED = 1;
	public final static int HANDLER_MSG_SERVER_DEVICE_CONNECTED = 2;
	public final static int HANDLER_MSG_DISCONNECTING = 3;
	public final static int HANDLER_MSG_DATA_RECEIVED = 4;
	public final static int HANDLER_MSG_CONNECTION_LOST = 5;
	public final static int HANDLER_MSG_PARSING_ERROR = 6;
	public final static int HANDLER_MSG_SERIALIZATION_ERROR = 7;
	public final static int HANDLER_MSG_BLUETOOTH_ERROR = 8;
	public final static int HANDLER_MSG_DEVICE_DISCONNECTED = 9;
	public final static int HANDLER_MSG_FAIL_TO_CONNECT = 10;
	public final static int HANDLER_MSG_BLUETOOTH_ALREADY_ACTIVATED = 11;
	public final static int HANDLER_MSG_UNAVAILABLE_PRINTER_ADDRESS = 12;
	public final static int HANDLER_MSG_INVALID_PRINTER_ADDRESS = 13;
	public final static int HANDLER_MSG_BLUETOOTH_DISABLED = 14;
	public final static int HANDLER_MSG_NO_BLUETOOTH_ADAPTER = 15;
	public final static int HANDLER_MSG_BLUETOOTH_PRINTER_CONNECTED = 16;
	public final static int HANDLER_MSG_UNABLE_TO_CONNECT_TO_PRINTER = 17;
	
	/**
	 * Throwing here means no instance can be made, even through reflection.
	 */
	private CommConst() throws Exception{
		//This class should not be instantiated ever!
		throw new Exception("This class cannot and should not be instantiated");
	}
}
