/*
 * Compound view showing a tag label with a delete icon, inflated from the taglabel layout into
 * this LinearLayout. Tapping the icon passes the label's current text to the registered
 * ActionListener, so the reported tag is whatever setTitle last set.
 */
package com.calvifen.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvifen.tools.R;

public class TagEntryView extends LinearLayout  {

	private Context mContext;
	
	private TextView title;
	private ImageView delete;
	
	// ClickListener
	private ActionListener listener;
	
	public TagEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// inflate the layout
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        // The context must be an Activity. Passing this as root attaches the inflated views here,
        // so the lookups below search this view's own children.
        View parentView = inflater.inflate(R.layout.taglabel, this);
		
		title = (TextView)parentView.findViewById(R.id.textView_title);
		delete = (ImageView)parentView.findViewById(R.id.imageView_delete);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before a listener is set are ignored.
				if(listener != null)
					listener.onDelete(title.getText().toString());
			}
		});
	}
	
	public interface ActionListener {
		public void onDelete(String tag);
	}
	
	public void setOnActionListener(ActionListener listener) {
		this.listener = listener;
	}
	
	public void setTitle(String _title) {
		title.setText(_title);
	}
}
