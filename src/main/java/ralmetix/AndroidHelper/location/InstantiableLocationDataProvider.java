package ralmetix.AndroidHelper.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;

import java.util.Iterator;
import java.util.Vector;

/**
 * Per-instance variant of LocationDataProvider; here listeners are deduplicated.
 */
public class InstantiableLocationDataProvider implements LocationListener {	

	private static final int TWO_MINUTES = 1000 * 60 * 2;	
	private Vector<LocationUpdateListener> locationUpdateListeners;
	private Location location;
	
	public synchronized void addLocationUpdateListener(LocationUpdateListener locationUpdateListener)
	{
		// The list is created lazily and stays null until the first add.
		if(locationUpdateListeners == null)
			locationUpdateListeners = new Vector<LocationUpdateListener>();					
		
		// Duplicates are ignored, so each listener is notified once per update.
		if(!locationUpdateListeners.contains(locationUpdateListener))
		{
			locationUpdateListeners.add(locationUpdateListener);
		}
	}
	
	public synchronized void removeLocationUpdateListener(LocationUpdateListener locationUpdateListener)
	{
		if(locationUpdateListeners != null)
		{
			locationUpdateListeners.removeElement(locationUpdateListener);
		}
	}	
	
	/**
	 * Entfernt alle Listener, die Views sind
	 */
	public synchronized void removeAllViewLocationUpdateListeners() 
	{
		if(locationUpdateListeners != null)
		{
			Iterator<LocationUpdateListener> iterator = locationUpdateListeners.iterator();
			while (iterator.hasNext()) 
			{
				// Removing through the iterator avoids ConcurrentModificationException.
				if (iterator.next() instanceof View) 
				{
					iterator.remove();
				}				
			}			
		}
	}		
	
	public synchronized Location getLocation() 
	{
		return location;
	}
	
	public synchronized void setLocation(Location location) 
	{ 
		// A copy is stored, but listeners receive the argument itself, not the stored copy.
		this.location = new Location(location);
		
		// Observer Pattern
		notifyAllListeners(location);
	}
	
	private synchronized void notifyAllListeners(Location location) 
	{
		
		if(locationUpdateListeners != null)
		{
			
			// Runs with this object's lock held. A listener that throws stops the remaining ones.
			// A listener must not add or remove listeners during the callback, since this iterator
			// would fail.
			for(LocationUpdateListener locationUpdateListener : locationUpdateListeners)
			{
				locationUpdateListener.onLocationChanged(location);
			}					
					
		}

	}	
	
	@Override
	public void onLocationChanged(final Location location) {
		// Evaluation and notification run on a new thread per update, never on the thread that
		// delivered the update.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				synchronized (InstantiableLocationDataProvider.this) {
					if (isBetterLocation(location, getLocation())) {
						Location loc = new Location(location); // Zum Clonen!!!
						setLocation(loc);
					}
				}

			}
		});
		t.start();
	}

	@Override
	public void onProviderDisabled(String provider) {
		System.out.println("Provider: " + provider + " is disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		System.out.println("Provider: " + provider + " is enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean res = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			res = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Location.getTime is in milliseconds, matching TWO_MINUTES.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				res = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				res = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation
								.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					// Checks run in order: better accuracy wins outright, then newer without
					// losing accuracy, then newer from the same provider within 200 m.
					res = true;
				} else if (isNewer && !isLessAccurate) {
					res = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					res = true;
				}
			}
		}
		return res;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			// Two null providers count as the same.
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}	

}
