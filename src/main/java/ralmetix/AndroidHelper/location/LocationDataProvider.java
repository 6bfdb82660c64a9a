package ralmetix.AndroidHelper.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;

import java.util.Iterator;
import java.util.Vector;

/**
 * Singleton
 * 
 *
 */
public class LocationDataProvider implements LocationListener {

	private static final int TWO_MINUTES = 1000 * 60 * 2;	
	/**
	 * Created on the first getInstance call; the class-level lock keeps it to one instance.
	 */
	private static LocationDataProvider instance;
	private Vector<LocationUpdateListener> locationUpdateListeners;
	private Location location;

	/**
	 * Singleton Instance
	 * 
	 * @return locationDataProvider
	 */
	public final static synchronized LocationDataProvider getInstance() {
		if (instance == null)
			instance = new LocationDataProvider();
		return instance;
	}

	// Konstruktor Singleton!!!
	private LocationDataProvider() {
	}
	
	public synchronized void addLocationUpdateListener(LocationUpdateListener locationUpdateListener)
	{
		if(locationUpdateListeners == null)
			locationUpdateListeners = new Vector<LocationUpdateListener>();		
		
		// No duplicate check: a listener added twice is notified twice. removeElement removes only
		// the first occurrence.
		locationUpdateListeners.add(locationUpdateListener);
	}
	
	public synchronized int locationUpdateListenersCount()
	{
		// Returns 0 before the first add.
		return (locationUpdateListeners == null) ? 0 : locationUpdateListeners.size();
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
		this.location = new Location(location);
		
		// Observer Pattern
		notifyAllListeners(location);
	}
	
	private synchronized void notifyAllListeners(Location location) 
	{		
		if(locationUpdateListeners != null)
		{	
			// Listeners added during this loop are not notified until the next update.
			int count = locationUpdateListeners.size();
			for(int i=0;i<count;i++)
			{
				// Each call is wrapped so one failing listener does not keep later ones from being
				// notified.
				try
				{
					LocationUpdateListener locationUpdateListener = locationUpdateListeners.get(i);
					locationUpdateListener.onLocationChanged(location);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}				
					
		}

	}	
	
	@Override
	public void onLocationChanged(final Location location) {
		// Evaluation and notification run on a new thread per update. Listeners are called there
		// with this object's lock held.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				synchronized (LocationDataProvider.this) {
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

	}

	@Override
	public void onProviderEnabled(String provider) {
		
		
		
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
