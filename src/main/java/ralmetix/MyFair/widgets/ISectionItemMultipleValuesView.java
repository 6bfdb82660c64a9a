/*
 * Contract for an item view holding several values, each read and written by index.
 */
package ralmetix.MyFair.widgets;

public interface ISectionItemMultipleValuesView {
    public void setItemName(String name);
    public void setValues(Object[] values);
    public void onValueChanged(Object value, int index);
    public void setValue(Object text, int index);
}
