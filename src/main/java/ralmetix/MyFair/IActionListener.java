/*
 * Callback receiving a selected spinner value and its item ID.
 */
package ralmetix.MyFair;

import java.util.UUID;

public interface IActionListener {

	public void onSpinnerValueSelected(String value, UUID itemID);

}
