/*
 * Callbacks for device naming, camera scanner choice, event selection, list updates, several
 * activated events and finished loading.
 */
package ralmetix.MyFair;

import ralmetix.MyFair.model.EventInfo;

public interface IParentActivityListener {
	public void onDeviceNameRequired();

	public void onCameraScannerSelected();

	public void onEventSelected(EventInfo event);

	public void onListUpdated(int updateStringValue);

	public void onMultipleActivatedEvents();

	public void onLoaded();

}
