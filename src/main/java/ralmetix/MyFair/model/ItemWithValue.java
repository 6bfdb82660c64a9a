/*
 * Item carrying one typed value; the Parcel constructor restores only the Item part and leaves
 * value null.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;

import java.util.UUID;

public class ItemWithValue<T> extends Item 
{

	public ItemWithValue()
	{
		
	}
	
	public ItemWithValue(Parcel source) {
		super(source);
	}
	
	public ItemWithValue(UUID id, String text) {
		super(id, text);
	}
	
	//@formatter:off
	T value;
	public T getValue() { return value; }
	public void setValue(T value) { this.value = value; }
	//@formatter:on
}
