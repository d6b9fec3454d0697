package com.calvifen.tools.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Lists of icon + text rows: a dialog built from the items of a menu resource, and adapters for
 * spinners built from a menu resource or from icon/text arrays.
 */
public class DialogTools {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Called with the position the dialog was opened for and the id of the menu item picked.
	 */
	public interface ListDialogListener {
		void onListDialogItemClicked(int listPosition, int itemId);
	}

	/**
	 * Shows a list dialog with the icon and title of every item of menuResId. A click closes it and
	 * reports listPosition and the item's id to the listener.
	 */
	public static void showImageListDialog(Context context, String title, int menuResId,
			final int listPosition, final ListDialogListener listener) {
		final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		ArrayList<IconedTextItem> rows = new ArrayList<IconedTextItem>();
		readMenu(context, menuResId, menuItems, rows);

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setAdapter(new IconedTextAdapter(context, rows), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.onListDialogItemClicked(listPosition, menuItems.get(which).id);
					}
				})
				.show();
	}

	/**
	 * Rows from the items of menuResId; when texts is given, texts[i] replaces the title of row i.
	 */
	public static ListAdapter makeImageAndTextListAdapter(Context context, int menuResId, String[] texts) {
		ArrayList<IconedTextItem> rows = new ArrayList<IconedTextItem>();
		readMenu(context, menuResId, new ArrayList<MenuItem>(), rows);
		if (texts != null)
			for (int i = 0; i < rows.size() && i < texts.length; i++)
				rows.get(i).text = texts[i];
		return new IconedTextAdapter(context, rows);
	}

	/** Row i shows icon bitmapIds[i] (0 for none) and texts[i]. */
	public static ListAdapter makeImageAndTextListAdapter(Context context, int[] bitmapIds, String[] texts) {
		ArrayList<IconedTextItem> rows = new ArrayList<IconedTextItem>();
		for (int i = 0; i < texts.length; i++) {
			IconedTextItem row = new IconedTextItem();
			row.bitmapId = (bitmapIds != null && i < bitmapIds.length) ? bitmapIds[i] : 0;
			row.text = texts[i];
			rows.add(row);
		}
		return new IconedTextAdapter(context, rows);
	}

	/**
	 * Reads every &lt;item&gt; of a menu resource in order: its id, icon and title.
	 */
	private static void readMenu(Context context, int menuResId, ArrayList<MenuItem> menuItems,
			ArrayList<IconedTextItem> rows) {
		XmlResourceParser parser = context.getResources().getXml(menuResId);
		try {
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
					continue;
				MenuItem item = new MenuItem();
				item.id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
				item.iconId = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
				item.titleId = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
				menuItems.add(item);

				IconedTextItem row = new IconedTextItem();
				row.bitmapId = item.iconId;
				row.text = item.titleId != 0 ? context.getString(item.titleId)
						: String.valueOf(parser.getAttributeValue(ANDROID_NS, "title"));
				rows.add(row);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read menu resource " + menuResId, e);
		} finally {
			parser.close();
		}
	}

	/** One row per IconedTextItem: the icon left of the text. */
	private static class IconedTextAdapter extends BaseAdapter {
		private final Context mContext;
		private final ArrayList<IconedTextItem> mItems;

		IconedTextAdapter(Context context, ArrayList<IconedTextItem> items) {
			mContext = context;
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				int pad = dp(8);
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(pad, pad, pad, pad);
				ImageView icon = new ImageView(mContext);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
				TextView text = new TextView(mContext);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				text.setPadding(pad, 0, pad, 0);
				row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			IconedTextItem item = mItems.get(position);
			ImageView icon = (ImageView) row.getChildAt(0);
			if (item.bitmapId != 0) {
				icon.setImageResource(item.bitmapId);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setImageDrawable(null);
				icon.setVisibility(View.GONE);
			}
			((TextView) row.getChildAt(1)).setText(item.text);
			return row;
		}

		private int dp(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					mContext.getResources().getDisplayMetrics());
		}
	}
}
