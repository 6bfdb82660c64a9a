package ralmetix.MyFair;

/**
 * Groups the app's checked exception types so callers can catch each case separately.
 */
public class ExceptionHandling {

    /**
     * Carries a numeric error code alongside the optional message and cause.
     */
    public static class RequestException extends Exception {
        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }

        public RequestException(int errorCode) {
            super();
            this.errorCode = errorCode;
        }

        //Constructor that accepts a message
        public RequestException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        //Constructor that accepts a throwable
        public RequestException(int errorCode, Throwable throwable) {
            super(throwable);
            this.errorCode = errorCode;
        }

        //Constructor that accepts a message and throwable
        public RequestException(int errorCode, String message, Throwable throwable) {
            super(message, throwable);
            this.errorCode = errorCode;
        }
    }

    /**
     * Checked exception raised when reception fails in general.
     */
    public static class GeneralReceptionException extends Exception {
        //Parameterless Constructor
        public GeneralReceptionException() {
        }

        //Constructor that accepts a message
        public GeneralReceptionException(String message) {
            super(message);
        }
    }

    /**
     * Checked exception raised for configuration reception failures.
     */
    public static class ConfigReceptionException extends Exception {
        //Parameterless Constructor
        public ConfigReceptionException() {
        }

        //Constructor that accepts a message
        public ConfigReceptionException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by BarcodeMapping when the mapping file or the read data does not fit the expected
     * layout.
     */
    public static class BCardMappingException extends Exception {
        //Parameterless Constructor
        public BCardMappingException() {
        }

        //Constructor that accepts a message
        public BCardMappingException(String message) {
            super(message);
        }
    }

    /**
     * Checked exception raised when no Bluetooth adapter is present.
     */
    public static class NoBluetoothAdapterException extends Exception {
        //Parameterless Constructor
        public NoBluetoothAdapterException() {
        }

        //Constructor that accepts a message
        public NoBluetoothAdapterException(String message) {
            super(message);
        }
    }

}
