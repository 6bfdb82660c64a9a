/*
 * Presents a list of EventInfo records as EventView rows. getCount and getItem read the
 * constructor's list, and getView reuses the recycled row or builds one, then fills in title,
 * dates, selection, device name and a subscription indicator.
 */
package ralmetix.MyFair.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.widgets.EventView;

import java.lang.ref.SoftReference;
import java.util.List;

public class EventInfoAdapter extends BaseAdapter {
	private List<EventInfo> events;
	private Context context;
	
	public EventInfoAdapter (Context context, List<EventInfo> events){
		this.events = events;
		this.context = context;		
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows.
		return events != null ? events.size() : 0;
	}

	@Override
	public EventInfo getItem(int position) {
		return events != null ? events.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventInfo eventInfo = getItem(position);
		
		EventView eView;
		
		if (convertView == null) {
			SoftReference<EventView> nView =  new SoftReference<EventView>(new EventView(this.context));
			eView = nView.get();			
		} else {
			eView = (EventView) convertView;
		}
		
		eView.setEventTitle(eventInfo.getEventName());
		eView.setStartDate(eventInfo.getStartDate());
		eView.setEndDate(eventInfo.getEndDate());
		eView.setSelected(eventInfo.isSelected());
		eView.setDeviceNameLabel(eventInfo.getActivationCode().getDeviceName());
		// The indicator is on only when a subscription exists and reports both valid and active; a
		// missing, invalid or inactive subscription turns it off, which also clears a state left
		// on a recycled row.
		if (eventInfo.getSubscription() != null && eventInfo.getSubscription().isValid() && eventInfo.getSubscription().isActive()) {
			eView.setSubscriptionIndicator(true);
		} else {
			eView.setSubscriptionIndicator(false);
		}
		
		return eView;
	}

}
