package ralmetix.MyFair.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralmetix.MyFair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu of action items shown under an anchor view. Items are laid out in the "tracks"
 * container of the quickaction layout, one action_item view each; a click reports the item's
 * position and action id to the listener and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private View rootView;
	private ViewGroup track;
	private PopupWindow window;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private Bundle args;

	public QuickAction(Context context) {
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
		track = (ViewGroup) rootView.findViewById(R.id.tracks);
	}

	public void addActionItem(ActionItem action) {
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);

		View container = LayoutInflater.from(context).inflate(R.layout.action_item, track, false);
		((ImageView) container.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) container.findViewById(R.id.tv_title)).setText(action.getTitle());
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				if (window != null)
					window.dismiss();
			}
		});
		track.addView(container);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public int getActionsCount() {
		return actionItems.size();
	}

	/** The arguments given to the last show, for the item click listener. */
	public Bundle getArgs() {
		return args;
	}

	public void show(View anchor, Bundle args) {
		this.args = args;
		window = new PopupWindow(anchor.getContext());
		window.setContentView(rootView);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.showAsDropDown(anchor);
	}
}
