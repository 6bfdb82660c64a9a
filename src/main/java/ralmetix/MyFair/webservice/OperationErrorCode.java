/*
 * Named integer codes for operation failures, from internal server error through unknown device.
 */
package ralmetix.MyFair.webservice;

public class OperationErrorCode {

	public final static int INTERNAL_SERVER_ERROR = 1;

	public final static int ITEM_NOT_FOUND = 2;
    
    public final static int ACCESS_DENIED = 3;
    
    public final static int INVALID_USER_CREDENTIALS = 4;
    
    public final static int INVALID_COMPANY_NAME = 5;
    
    public final static int INVALID_DEVICE_SERIAL = 6;
    
	public final static int ITEM_IN_USE = 7;
    
	public final static int ITEM_ALREADY_EXISTS = 8;
    
	public final static int INCOMPATIBLE_VERSION = 9;
    
	/**
	 * No constants exist for 10 to 12, so the codes jump from 9 to 13.
	 */
	public final static int UNKNOWN_DEVICE = 13;
	
}
