package ralmetix.AndroidHelper.cache;

import com.google.gson.annotations.Expose;

import ralmetix.AndroidHelper.webservices.OperationResult;

/**
 * Reply of the checksum method: {"OK":..,"Error":..,"Data":{"Hash":"<sha1 hex>","Commands":[..]}}.
 */
public class ChecksumResult extends OperationResult<ChecksumResult.ChecksumData> {

	public static class ChecksumData {
		@Expose
		private String hash;
		@Expose
		private Command[] commands;

		/**
		 * SHA-1 hex of the content the server would return now.
		 */
		public String getHash() {
			return hash;
		}

		public Command[] getCommands() {
			return commands;
		}
	}
}
