/*
 * Small working replacement of the ChangeLog library class (sheetrock.panda.changelog.ChangeLog),
 * which is not served by Maven Central. It reads the app's res/raw/changelog.txt and remembers in
 * the default shared preferences the last app version whose changes were shown.
 *
 * changelog.txt, newest version first:
 *   $ 1.2        starts the section of version 1.2 (the app's versionName)
 *   % title      a heading
 *   * text       a bullet
 *   other text   a paragraph
 */
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvifen.RawVision.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChangeLog {

	private static final String VERSION_KEY = "PREFS_VERSION_KEY";

	private final Context context;
	private final String lastVersion;
	private String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		this.lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getString(VERSION_KEY, "");
		try {
			this.thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			this.thisVersion = "?";
		}
	}

	/** True when this version's changes have not been shown yet (also on the very first start). */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * Dialog with the changes since the last version shown (all of them on the first start).
	 * Closing it records this version as seen.
	 */
	public AlertDialog getLogDialog() {
		return makeDialog();
	}

	/** HTML of the whole change log, white text for a dark screen. */
	public String getFullLog() {
		return wrap(getLogBody(true));
	}

	private String wrap(String body) {
		return "<html><body><font color=\"white\">" + body + "</font></body></html>";
	}

	private AlertDialog makeDialog() {
		TextView text = new TextView(context);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(Html.fromHtml(getLogBody(false)));
		ScrollView scroll = new ScrollView(context);
		scroll.addView(text);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("Changes")
				.setView(scroll)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString(VERSION_KEY, thisVersion).commit();
			}
		});
		return dialog;
	}

	/** Sections newer than the last version shown, or all of them when full. */
	private String getLogBody(boolean full) {
		StringBuilder html = new StringBuilder();
		boolean inList = false;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.changelog)));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				char marker = line.charAt(0);
				String text = TextUtils.htmlEncode(line.substring(marker == '$' || marker == '%' || marker == '*' ? 1 : 0).trim());
				if (marker == '$') {
					if (!full && text.equals(lastVersion))
						break;
					continue;
				}
				if (marker == '*') {
					if (!inList)
						html.append("<ul>");
					inList = true;
					html.append("<li>").append(text).append("</li>");
					continue;
				}
				if (inList)
					html.append("</ul>");
				inList = false;
				if (marker == '%')
					html.append("<h3>").append(text).append("</h3>");
				else
					html.append("<p>").append(text).append("</p>");
			}
		} catch (IOException e) {
			html.append("<p>").append(TextUtils.htmlEncode(String.valueOf(e))).append("</p>");
		} finally {
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		if (inList)
			html.append("</ul>");
		return html.toString();
	}
}
