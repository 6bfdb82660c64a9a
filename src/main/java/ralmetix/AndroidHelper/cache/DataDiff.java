package ralmetix.AndroidHelper.cache;

import com.google.gson.annotations.Expose;

/**
 * The server's answer to a checksum-diff request; T is the item type and TID its id type. Only
 * the new overall checksum is read, and it is stored with the cache item.
 */
public class DataDiff<T, TID> {
	@Expose
	private String checksum;

	public String getChecksum() {
		return checksum;
	}
}
