package com.lormebex.mobiscan;

/**
 * Defines intents and extras which this application uses.
 */
public final class Intents {
	
	/**
	 * Holds constants only; the private constructor blocks instantiation.
	 */
	private Intents() {
	}

	/**
	 * Define intents for scanning barcodes.
	 */
	public static final class Scan {

		public static final String ACTION = "com.lormebex.mobiscan39.SCAN";

		public static final String MODE = "SCAN_MODE";

		public static final String RESULT = "SCAN_RESULT";

		public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

		/**
		 * Likewise never instantiated.
		 */
		private Scan() {
		}
	}

}
