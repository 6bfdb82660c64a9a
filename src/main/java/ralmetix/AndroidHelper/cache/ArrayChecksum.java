/*
 * Holds an overall checksum together with one DataChecksum per item; @Expose marks both fields for
 * Gson when exposure filtering is used.
 */
package ralmetix.AndroidHelper.cache;

import com.google.gson.annotations.Expose;

public class ArrayChecksum<T> {
	@Expose
	private String CheckSum;
	@Expose
	private DataChecksum<T>[] ItemChecksums;

	public String getCheckSum() {
		return CheckSum;
	}

	public void setCheckSum(String checkSum) {
		CheckSum = checkSum;
	}

	public DataChecksum<T>[] getItemChecksums() {
		return ItemChecksums;
	}

	public void setItemChecksums(DataChecksum<T>[] itemChecksums) {
		ItemChecksums = itemChecksums;
	}

	public ArrayChecksum() {

	}

	/**
	 * Takes the item checksums first and the overall checksum second.
	 */
	public ArrayChecksum(DataChecksum<T>[] checksums, String checkSum) {
		this.CheckSum = checkSum;
		this.ItemChecksums = checksums;
	}
}
