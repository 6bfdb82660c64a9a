/*
 * Callback that location providers call with each newly accepted Location.
 */
package ralmetix.AndroidHelper.location;

import android.location.Location;

public interface LocationUpdateListener {
	void onLocationChanged(Location location);
}
