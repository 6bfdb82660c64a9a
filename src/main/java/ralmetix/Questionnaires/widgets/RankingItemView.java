/*
 * One row of the ranking list: an answer name beside a spinner of rank choices. Each selection is
 * forwarded to an IActionListener together with the answer ID this row currently represents.
 * setSpinnerData keeps the array it hands to the spinner, so onItemSelected can turn a position
 * back into its string value.
 */
package ralmetix.Questionnaires.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ralmetix.MyFair.IActionListener;
import ralmetix.MyFair.R;

import java.util.UUID;

public class RankingItemView extends LinearLayout implements AdapterView.OnItemSelectedListener{

	private TextView itemName;
	private Spinner spinRanking;
	private Context context;
	/**
	 * Set by the adapter on each bind, so a recycled row reports selections under the ID set most
	 * recently.
	 */
	private UUID optionalAnswerID;
	private IActionListener actionListener;
	/**
	 * The same array the spinner's adapter holds, so a selected position indexes straight into it.
	 */
	private String[] spinnerValues;

	public RankingItemView(Context context, IActionListener actionListener) 
	{
		super(context);
		
		inflate(context, R.layout.rankingitemview, this);
		
		this.context = context;
		this.actionListener = actionListener;
		
		itemName = (TextView)findViewById(R.id.lblItemName);
		spinRanking = (Spinner)findViewById(R.id.spinRanking);
		
		spinRanking.setOnItemSelectedListener(this);
	}
	
	public UUID getOptionalAnswerID()
	{
		return optionalAnswerID;
	}
	
	public void setOptionalAnswerID(UUID optionalAnswerID)
	{
		this.optionalAnswerID = optionalAnswerID;
	}
	
	public void setItemName(String itemName)
	{
		this.itemName.setText(itemName);
	}
	
	public Spinner getSpinRanking()
	{
		return this.spinRanking;
	}
	
	public Integer getSelectedValue()
	{
		Object selected = spinRanking.getSelectedItem();
		// The "..." placeholder at index 0 means no rank.
		return selected == null || "...".equals(selected) ? null : Integer.valueOf(selected.toString());
	}
	
	public void setSpinnerData(String[] values)
	{
		try
		{
			// The array is stored before the adapter is built, so it already holds the new values
			// when a selection event arrives.
			spinnerValues = values;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dropdownitemlayout, values);
			spinRanking.setAdapter(adapter);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Called for user choices and also for selection changes made in code, so the listener may
		// hear the preselected value again on each bind.
		actionListener.onSpinnerValueSelected(spinnerValues[position], optionalAnswerID);
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}	
}
