/*
 * Binds a list of ContentInfo entries to ContentView rows. The count and item lookup read the
 * constructor's list, and getView reuses or creates a row and copies the entry's file type, name,
 * header flag and selection into it.
 */
package ralmetix.MyFair.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.widgets.ContentView;

import java.lang.ref.SoftReference;
import java.util.List;

public class ContentInfoAdapter extends BaseAdapter {
	private List<ContentInfo> contents;
	private Context context;
	public ContentInfoAdapter(Context context, List<ContentInfo> contents){
		this.context = context;
		this.contents = contents;
	}
	@Override
	public int getCount() {
		// A null list is shown as zero rows rather than failing.
		return contents != null ? contents.size() : 0;
	}

	@Override
	public ContentInfo getItem(int position) {
		return contents != null ? contents.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns null only when the list is null, and getCount is then 0, so this is not
		// reached with a null entry.
		ContentInfo content = getItem(position);
		ContentView cView;
		if (convertView != null) {
			cView = (ContentView)convertView;
		} else {
			SoftReference<ContentView> sReference = new SoftReference<ContentView>(new ContentView(context));
			cView = sReference.get();
		}
		cView.setFileImage(content.getFileType());
		cView.setDisplayName(content.getDisplayName());
		cView.setHeader(content.isHeader());
		cView.setSelected(content.isSelected(), content.isHeader());
		return cView;
	}
	
}
