package com.calvifen.tools.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog asking for one line of text, with OK and Cancel. Subclasses handle the text in
 * onOkClicked; the dialog closes when it returns true and stays open when it returns false.
 */
public abstract class PromptDialog extends AlertDialog.Builder {

	private final EditText input;

	public PromptDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);

		input = new EditText(context);
		input.setSingleLine(true);
		setView(input);

		// the OK listener is replaced in show() so that a false result keeps the dialog open
		setPositiveButton(android.R.string.ok, null);
		setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/** Puts text in the input field, e.g. the current name to edit. */
	public void setEditText(String text) {
		input.setText(text);
		input.setSelection(input.getText().length());
	}

	public abstract boolean onOkClicked(String input);

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onOkClicked(input.getText().toString()))
					dialog.dismiss();
			}
		});
		return dialog;
	}
}
