/*
 * Keeps ten user-editable label names in the RVPREFS preferences file, keyed label0 to label9,
 * with localised colour names as defaults. Constructing a manager loads stored or default names
 * into the static array and writes them straight back. showDialog lets the user edit all ten and
 * saves them when the dialog is dismissed. getLabel reads one name by index directly from
 * preferences and works only after some manager has been constructed.
 */
package com.calvifen.xmp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.calvifen.tools.R;

/*
 * Meant to load and save & contain a list of labels
 */

public class LabelsManager {

	/**
	 * These fields are static so getLabel works without an instance. Each new manager replaces the
	 * shared context, the application's, so that no closed screen is kept.
	 */
	private static String[] labels;
	private static Context mContext;
	// the screen that shows the editor dialog
	private Context dialogContext;
	private Dialog dialog;
	private EditText[] textViews=null;

	public LabelsManager(Context context) {
		mContext = context.getApplicationContext();
		dialogContext = context;

		// Load Labels from SharedPreferences File
		loadLabels();
		// Writing the loaded values back stores the defaults for keys not yet present, so getLabel
		// later returns localised names instead of its own fallback.
		saveLabels(labels); 

	}
	private void loadLabels() {

		SharedPreferences settings = mContext.getSharedPreferences(
				"RVPREFS", 0);

		// A new array is allocated on every load, and since the field is static this replaces what
		// earlier managers loaded.
		labels = new String[10];
		labels[0] = settings.getString("label0",
				mContext.getString(R.string.label_no));
		labels[1] = settings.getString("label1",
				mContext.getString(R.string.label_red));
		labels[2] = settings.getString("label2",
				mContext.getString(R.string.label_orange));
		labels[3] = settings.getString("label3",
				mContext.getString(R.string.label_yellow));
		labels[4] = settings.getString("label4",
				mContext.getString(R.string.label_green));
		labels[5] = settings.getString("label5",
				mContext.getString(R.string.label_cyan));
		labels[6] = settings.getString("label6",
				mContext.getString(R.string.label_blue));
		labels[7] = settings.getString("label7",
				mContext.getString(R.string.label_purple));
		labels[8] = settings.getString("label8",
				mContext.getString(R.string.label_magenta));
		labels[9] = settings.getString("label9",
				mContext.getString(R.string.label_pink));
	}
	public void saveLabels(String[] labels) {
		// Save Labels to SharedPreferences File
		SharedPreferences settings = mContext.getSharedPreferences(
				"RVPREFS", 0);
		SharedPreferences.Editor edit = settings.edit();

		// Writes one key per array element from label0 upward; a shorter array leaves higher keys
		// as they were.
		for (int i = 0; i < labels.length; i++) {
			edit.putString("label" + i, labels[i]);
		}

		edit.commit();
	}
	
	public void showDialog() {

		dialog = new Dialog(dialogContext);
		dialog.setContentView(R.layout.labels_editor);
		dialog.setTitle(R.string.title_dialog_labels);
		
		//Upon Closing Dialog
		dialog.show();
		// The listener is attached after show, but it runs only on dismissal, after textViews has
		// been filled below.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// All ten fields are copied back into the shared array before saving, so unchanged
				// fields are saved with their current text.
				for(int i=0;i<10;i++){
					labels[i] = textViews[i].getText().toString();
				}
				saveLabels(labels);
			}
		});
		

		// These lookups depend on setContentView above; each of the ten ids must exist in that
		// layout, or the setText loop meets null.
		textViews = new EditText[10];
		textViews[0] = (EditText) dialog.findViewById(R.id.editText_0);
		textViews[1] = (EditText) dialog.findViewById(R.id.editText_1);
		textViews[2] = (EditText) dialog.findViewById(R.id.editText_2);
		textViews[3] = (EditText) dialog.findViewById(R.id.editText_3);
		textViews[4] = (EditText) dialog.findViewById(R.id.editText_4);
		textViews[5] = (EditText) dialog.findViewById(R.id.editText_5);
		textViews[6] = (EditText) dialog.findViewById(R.id.editText_6);
		textViews[7] = (EditText) dialog.findViewById(R.id.editText_7);
		textViews[8] = (EditText) dialog.findViewById(R.id.editText_8);
		textViews[9] = (EditText) dialog.findViewById(R.id.editText_9);

		for (int i = 0; i < 10; i++) {
			textViews[i].setText(labels[i]);
		}

	}
	/**
	 * Returns null before any manager has been created. Otherwise it reads key "label" plus i, so
	 * 3 reads label3, and a missing key yields "No Cat.".
	 */
	public static String getLabel(int i){
		if(mContext==null) return null;
		SharedPreferences settings = mContext.getSharedPreferences(
				"RVPREFS", 0);
		return settings.getString("label"+i, "No Cat.");
	}
	
}
