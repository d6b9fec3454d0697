package com.calvifen.RawVision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvifen.licensing.LicenseManager;
import com.calvifen.licensing.LicenseValidationHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Demo-mode dialog shown by RawBrowserActivity while the user has no right and demo is activable:
 * the user goes on in demo mode, or sends an activation code to the licence server. The server
 * answers with a validateResponse element, 1 when the code is valid. A valid code is stored as
 * "code" in the "LIC" preferences (read at start by RawVision and RawVisionPP) and grants the
 * right; anything else leaves demo mode on.
 */
public class DemoActivationDialoger {

    /** Preferences of the licence; the server's address is R.string.lic_server_url alone. */
    static final String PREFS_LIC = "LIC";
    static final String KEY_CODE = "code";
    static final int RESPONSE_VALID = 1;

    private final Activity mActivity;

    public DemoActivationDialoger(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        final View view = mActivity.getLayoutInflater().inflate(R.layout.demo_activation, null);
        final EditText editCode = (EditText) view.findViewById(R.id.editText_activationCode);

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.demo_title)
                .setMessage(R.string.demo_msg)
                .setView(view)
                .setPositiveButton(R.string.demo_activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ActivationTask(mActivity.getApplicationContext())
                                .execute(editCode.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.demo_continue, null)
                .show();
    }

    /** Sends the code to the licence server off the UI thread, then stores an accepted code. */
    static class ActivationTask extends AsyncTask<String, Void, Integer> {

        private final Context mContext;
        private String mCode;

        ActivationTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(String... codes) {
            mCode = codes[0];
            String server = mContext.getString(R.string.lic_server_url);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(server + "?code=" + URLEncoder.encode(mCode, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                InputStream in = connection.getInputStream();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // LicenseValidationHandler matches on the local name.
                    factory.setNamespaceAware(true);
                    SAXParser parser = factory.newSAXParser();
                    LicenseValidationHandler handler = new LicenseValidationHandler();
                    parser.parse(in, handler);
                    return handler.result;
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("app", "licence server " + server + " not reached", e);
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null) {
                Toast.makeText(mContext, R.string.demo_activation_error, Toast.LENGTH_LONG).show();
            } else if (result == RESPONSE_VALID) {
                mContext.getSharedPreferences(PREFS_LIC, Context.MODE_PRIVATE).edit()
                        .putString(KEY_CODE, mCode).commit();
                LicenseManager.setHasTheRight(true);
                Toast.makeText(mContext, R.string.demo_activation_ok, Toast.LENGTH_LONG).show();
            } else {
                Log.d("app", "activation refused, validateResponse " + result);
                Toast.makeText(mContext, R.string.demo_activation_refused, Toast.LENGTH_LONG).show();
            }
        }
    }
}
