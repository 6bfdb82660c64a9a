/*
 * Extends Item with a fixed-size array of untyped values, sized at construction and addressed by
 * position.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;

import java.util.UUID;

public class ItemWithMultipleValues extends Item {

	private Object[] values;
	
	
	public ItemWithMultipleValues(int numberOfValues){
		values = new Object[numberOfValues];
	}
	/**
	 * Constructor
	 * @param source The parcel with the object's information.
	 */
	public ItemWithMultipleValues(Parcel source) {
		// Only the Item part is read and values stays null, so setValues must be called before
		// getValueAt or setValueAt.
		super(source);
	}
	
	public ItemWithMultipleValues(int numberOfValues, UUID id, String text) {
		super(id, text);
		values = new Object[numberOfValues];
	}

	public ItemWithMultipleValues(int numberOfValues, UUID id, String text, String alias) {
		super(id, text, alias);
		values = new Object[numberOfValues];
	}

	public Object[] getValues() {
		return values;
	}
	
	public void setValues(Object[] values) {
		this.values = values;
	}
	
	public Object getValueAt(int position) {
		// position must lie in 0..numberOfValues-1, or an ArrayIndexOutOfBoundsException is
		// thrown.
		return values[position];
	}
	
	public void setValueAt(Object value, int position) {
		this.values[position] = value;
	}
}
