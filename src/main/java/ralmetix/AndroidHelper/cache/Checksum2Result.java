/*
 * Holds the two parsed parts of a checksum-diff reply; a getter returns null when its part is
 * absent from the reply.
 */
package ralmetix.AndroidHelper.cache;

import com.google.gson.annotations.Expose;

/**
 * Data of the checksum-diff reply: {"DataDiff":{..},"Commands":[..]}.
 */
public class Checksum2Result<T, TID> {
	@Expose
	private DataDiff<T, TID> dataDiff;
	@Expose
	private Command[] commands;

	public DataDiff<T, TID> getDataDiff() {
		return dataDiff;
	}

	public Command[] getCommands() {
		return commands;
	}
}
