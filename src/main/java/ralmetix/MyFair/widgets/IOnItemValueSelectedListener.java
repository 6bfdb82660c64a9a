/*
 * Callback that receives a picked value and its item view, optionally with the item's position.
 */
package ralmetix.MyFair.widgets;

import android.view.View;

public interface IOnItemValueSelectedListener<T> {
    public void onItemValueSelected(T value, View itemView);

    public void onItemValueSelected(T value, View itemView, int position);
}
