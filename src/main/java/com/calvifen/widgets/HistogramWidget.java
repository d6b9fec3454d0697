/*
 * Compound view that pairs a histogram display with four toggle buttons for red, green, blue and
 * grid. On construction it inflates its layout and restores each toggle's last state from a
 * private preferences file. Each restored state goes to both the button and the histogram, and
 * only after that does the view attach itself as listener. Every later toggle updates the matching
 * histogram flag and rewrites all four states to the same file, so the next instance starts where
 * this one stopped.
 */
package com.calvifen.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.calvifen.tools.R;
import com.calvifen.view.HistogramView;

public class HistogramWidget extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	
	ToggleButton togRed = null;
	ToggleButton togGreen = null;
	ToggleButton togBlue = null;
	ToggleButton togGrid = null;
	HistogramView histoView = null;
	
	private Context mContext;
	
	/**
	 * Preferences file name used both by the restore in inflateLayout and by the save in
	 * onCheckedChanged, so the two stay paired.
	 */
	private static String PREFS_HIST = "hist";
	
	
	public HistogramWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		inflateLayout(context);
    	inflate(context, R.layout.histo_widget, null);
	}

	private void inflateLayout(Context context) {
        LayoutInflater inflater = 
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this makes the layout's children children of the widget, and root is this
        // widget, so the lookups below search them.
        View root = inflater.inflate(R.layout.histo_widget, this);

        // In a layout editor preview the lookups, restore and listener setup are skipped, so all
        // view fields stay null there.
        if (!root.isInEditMode()) {
            togRed = (ToggleButton) root.findViewById(R.id.toggleButton_red);
            togGreen = (ToggleButton) root.findViewById(R.id.toggleButton_green);
            togBlue = (ToggleButton) root.findViewById(R.id.toggleButton_blue);
            togGrid = (ToggleButton) root.findViewById(R.id.toggleButton_grid);
            histoView = (HistogramView) root.findViewById(R.id.histoView);
            
            // Restore preferences
            SharedPreferences settings = context.getSharedPreferences(PREFS_HIST, 0);
            
            // Missing keys default to true, so a first run shows all three channels and the grid.
            boolean checked = settings.getBoolean("isRed", true);
            // State is set before any listener is attached, so restoring does not call
            // onCheckedChanged and write straight back.
            togRed.setChecked(checked); histoView.setHasRed(checked);
            checked = settings.getBoolean("isGreen", true);
            togGreen.setChecked(checked); histoView.setHasGreen(checked);
            checked = settings.getBoolean("isBlue", true);
            togBlue.setChecked(checked); histoView.setHasBlue(checked);
            checked = settings.getBoolean("isGrid", true);
            togGrid.setChecked(checked); histoView.setHasGrid(checked);
            
            //Set Listeners
            togRed.setOnCheckedChangeListener(this);
            togGreen.setOnCheckedChangeListener(this);
            togBlue.setOnCheckedChangeListener(this);
            togGrid.setOnCheckedChangeListener(this);
        }
	    
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Dispatch is by view id; an id matching none of the four still falls through to the save
		// below.
		if( buttonView.getId() == R.id.toggleButton_red){
			histoView.setHasRed(isChecked);
		} else if( buttonView.getId() == R.id.toggleButton_green){
			histoView.setHasGreen(isChecked);
		} else if( buttonView.getId() == R.id.toggleButton_blue){
			histoView.setHasBlue(isChecked);
		} else if( buttonView.getId() == R.id.toggleButton_grid){
			histoView.setHasGrid(isChecked);
		}
		// Save preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_HIST, 0);
        SharedPreferences.Editor edit = settings.edit();
        // All four states are read from the buttons and written each time, not just the one that
        // changed.
        edit.putBoolean("isRed", togRed.isChecked());
        edit.putBoolean("isGreen", togGreen.isChecked());
        edit.putBoolean("isBlue", togBlue.isChecked());
        edit.putBoolean("isGrid", togGrid.isChecked());
        // commit writes synchronously on the calling thread.
        edit.commit();
	}
}
