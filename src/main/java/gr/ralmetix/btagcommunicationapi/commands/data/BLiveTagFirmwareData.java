/*
 * Reads a three-byte firmware version, formats it as "version.subversion.revision", and compares
 * it with the fixed base 2.1.10.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

import java.io.IOException;
import java.io.InputStream;

public class BLiveTagFirmwareData {
	
	private final int baseVersion = 2;
	private final int baseSubversion = 1;
	private final int baseRevision = 10;
	private int version;
	private int subversion;
	private int revision;
	
	/**
	 * Reads three single bytes in order: version, subversion and revision. At end of stream read()
	 * returns -1, and all three are then set to 0.
	 */
	public BLiveTagFirmwareData(InputStream is) {

		try {
			version = is.read();
			subversion = is.read();
			revision = is.read();
			if (version < 0 || subversion < 0 || revision < 0) {
				version = 0;
				subversion = 0;
				revision = 0;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			version = 0;
			subversion = 0;
			revision = 0;
		}
	}
	
	@Override
	public String toString() {
		return String.format("%1$s.%2$s.%3$s", version, subversion, revision);
	}
	
	/**
	 * Compares field by field, and the first field that differs from the base decides; revision
	 * matters only when version and subversion both match. For example 2.1.9 gives false, while
	 * 2.1.10, 2.2.0 and 3.0.0 give true.
	 */
	public boolean isNewFirmware(){
		
		boolean result = false;
		
		if(version != baseVersion) {
			result = (version > baseVersion);
		} else if(subversion != baseSubversion) {
			result = (subversion > baseSubversion);
		} else if(revision >= baseRevision) {
			result = true;
		}
		
		return result;
	}
}
