/*
 * Contract for a named item view holding one typed value.
 */
package ralmetix.MyFair.widgets;

public interface ISectionItemView<T> {
    public void setItemName(String name);
    public void onValueChanged(T value);
    public void setValue(T value);
}
