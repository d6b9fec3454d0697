// Replacement of net.londatiga.android.QuickAction (QuickAction popup library, not on Maven
// Central): a popup list of action items shown at an anchor view, with the members this app calls.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of action items (icon and title) laid out in a row or a column. show() opens it at an
 * anchor view; a tap on an item closes it and reports the item's position and action id to the
 * listener. A tap outside closes it.
 */
public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final int mOrientation;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	private PopupWindow mWindow;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public ActionItem getActionItem(int index) {
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/** Opens the popup below the anchor view. */
	public void show(View anchor) {
		dismiss();

		float density = mContext.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);
		int iconSize = (int) (32 * density);

		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(mOrientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		for (int i = 0; i < mItems.size(); i++) {
			final int pos = i;
			final ActionItem item = mItems.get(i);

			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(mOrientation == HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER);
			row.setPadding(pad, pad, pad, pad);
			row.setClickable(true);

			Drawable icon = item.getIcon();
			if (icon != null) {
				ImageView iv = new ImageView(mContext);
				// a copy, as the caller may show the item's own icon elsewhere
				Drawable.ConstantState state = icon.getConstantState();
				iv.setImageDrawable(state != null ? state.newDrawable(mContext.getResources()) : icon);
				row.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));
			}
			if (item.getTitle() != null) {
				TextView tv = new TextView(mContext);
				tv.setText(item.getTitle());
				tv.setTextColor(Color.WHITE);
				tv.setPadding(pad, 0, pad, 0);
				row.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mListener != null) {
						mListener.onItemClick(QuickAction.this, pos, item.getActionId());
					}
				}
			});
			list.addView(row);
		}

		FrameLayout scroller = mOrientation == HORIZONTAL
				? new HorizontalScrollView(mContext) : new ScrollView(mContext);
		scroller.addView(list);
		scroller.setBackgroundColor(0xE0202020);

		mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside close the popup
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.showAsDropDown(anchor);
	}

	/** Closes the popup if it is open. */
	public void dismiss() {
		if (mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss();
		}
		mWindow = null;
	}
}
