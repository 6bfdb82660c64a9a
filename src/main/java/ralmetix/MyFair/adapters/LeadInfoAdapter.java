/*
 * Lists LeadInfo records in LeadInfoView rows and lets them be filtered by lead type. originalList
 * holds every lead and receives inserts, while adapterList is what getCount, getItem and getView
 * read; both start as the same list. The filter's performFiltering builds a subset from
 * originalList on a worker thread, and publishResults swaps it into adapterList, refreshes the
 * views and reports the new count to the parent listener.
 */
package ralmetix.MyFair.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import ralmetix.MyFair.IParentActivityListener;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.widgets.LeadInfoView;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class LeadInfoAdapter extends BaseAdapter implements Filterable {
	private List<LeadInfo> originalList;
	private List<LeadInfo> adapterList;
	private Context context;
	private IParentActivityListener listener;

	public LeadInfoAdapter(Context context, List<LeadInfo> objects, IParentActivityListener listener){
		this.context = context;
		this.listener = listener;
		originalList = objects;
		adapterList = originalList;
	}


	@Override
	public int getCount() {
		return adapterList!= null ? adapterList.size() : 0;
	}

	@Override
	public LeadInfo getItem(int position) {
		return adapterList != null ? adapterList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LeadInfo leadInfo = getItem(position);
		LeadInfoView leadInfoView;
		if (convertView == null){
			SoftReference<LeadInfoView> nView =  new SoftReference<LeadInfoView>(new LeadInfoView(context));
			leadInfoView = nView.get();

		} else {
			leadInfoView = (LeadInfoView) convertView;			
		}
		if (StringUtils.isBlank(leadInfo.getCompany())){
			leadInfoView.setCompanyName("");
		} else {
			leadInfoView.setCompanyName(leadInfo.getCompany());
		}
		if (StringUtils.isBlank(leadInfo.getTitle())){
			leadInfoView.setCompanyPosition("");
		} else {
			leadInfoView.setCompanyPosition(leadInfo.getTitle());
		}
		// With both names blank the row shows an ID label with the chip value instead of a name.
		if (StringUtils.isBlank(leadInfo.getFirstName())  && StringUtils.isBlank(leadInfo.getLastName())){
			leadInfoView.setLeadName("ID:", leadInfo.getBCardChip());
		} else {
			leadInfoView.setLeadName(leadInfo.getFirstName(), leadInfo.getLastName());
		}
		// These checks test for null, not blank, so empty-string names fall through to case 0.
		// Case 1 is a nameless lead with a photo, case 2 a nameless lead with no photo, no email
		// and not yet processed, and case 3 a nameless lead with an email, whose address then
		// replaces the name set above.
		if (leadInfo.getFirstName() == null && leadInfo.getLastName() == null && leadInfo.getPhotoFilename()!= null) {
			leadInfoView.setDetailsVisibility(1);			
		} else if (leadInfo.getFirstName() == null && leadInfo.getLastName() == null && leadInfo.getPhotoFilename() == null && leadInfo.getEmail() == null && !leadInfo.isProcessed()) {
			leadInfoView.setDetailsVisibility(2);
		} else if (leadInfo.getFirstName() == null && leadInfo.getLastName() == null && leadInfo.getEmail() != null) {
			leadInfoView.setDetailsVisibility(3);
			leadInfoView.setLeadName(leadInfo.getEmail(), "");
		}
		else {						
			leadInfoView.setDetailsVisibility(0);
		}
		Boolean male = null;
		if (leadInfo.getSalutation() == null) {
			male = null;
		} else  {		
			String salutation = leadInfo.getSalutation().trim();
			// The female prefixes are tested first because "mrs" also starts with "mr": "Mrs."
			// lowercases to "mrs." and gives false, while "Dr" matches neither prefix and leaves
			// null.
			if(salutation.toLowerCase().startsWith("ms") || salutation.toLowerCase().startsWith("mrs") ) {
				male = false;
			}

			else if(salutation.toLowerCase().startsWith("mr") || salutation.toLowerCase().startsWith("sir")) {
				male = true;
			}
		}
		leadInfoView.setMaleFemale(male);

		leadInfoView.setScanDate(leadInfo.getScanDate());
		return leadInfoView;
	}


	/**
	 * Adds to originalList only and does not notify, so the row appears after a later refresh or
	 * filter pass. It is visible in adapterList only while that is still the same list. index must
	 * lie between 0 and the list size.
	 */
	public void insert(LeadInfo lead, int index){
		if (originalList != null && lead != null) {
			originalList.add(index, lead);
		}	
	}

	@Override
	public Filter getFilter() {
		@SuppressWarnings("unchecked")
		Filter filter = new Filter() {

			@SuppressWarnings({ "unused", "unchecked" })
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {								
				int leadCount = 0;
				try {

					if (results != null) {
						// A null results object clears the list, so getCount returns 0.
						adapterList = (List<LeadInfo>) results.values;
						leadCount =  results.count;
					} else {
						adapterList = null;						
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}

				notifyDataSetChanged();
				listener.onListUpdated(leadCount);
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				try {
					// The constraint is a number. 1 keeps only type-1 leads, any other
					// non-negative value keeps every lead whose type is not 1, and a negative
					// value restores the whole original list. A non-numeric constraint makes
					// parseInt throw, and null is returned.
					int leadType = Integer.parseInt(constraint.toString());
					if(leadType >= 0) {
						Vector<LeadInfo> filteredList = new Vector<LeadInfo>(); 
						for (LeadInfo lead : originalList) {
							if (leadType == 1) {
								if (lead.getLeadType() == leadType){
									filteredList.add(lead);
								}
							} else {
								if (lead.getLeadType() != 1) {
									filteredList.add(lead);
								}
							}
						}

						// When nothing matches, count stays 0 and values null, which
						// publishResults turns into a null adapterList and an empty list.
						if (filteredList != null && filteredList.size() > 0) {
							results.count = filteredList.size();
							results.values = filteredList;
						}
					} else {
						results.count = originalList.size();
						results.values = originalList;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				
				return results;
			}
		};
		return filter;

	}
}
