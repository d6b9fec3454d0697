/*
 * Shows a layout with one action button. Each tap builds a fixed list of two RAW files and opens a
 * ShareDialog for them, passing the view and send intent actions and four localized labels.
 */
package com.calvifen.sharewith;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener
{
    Button actionButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionButton = (Button) findViewById(R.id.button_action);
        // The activity handles the button's clicks itself, in onClick.
        actionButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        ArrayList<File> files = new ArrayList<File>();
        files.add(new File("/sdcard/RAW/bou_001.NEF"));
        files.add(new File("/sdcard/RAW/bou_008.NEF"));


        String[] intents = new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND};
        // Labels for the open-with, send-to, all-apps and chooser entries, in that order, read
        // from string resources.
        String[] texts = new String[]{getString(R.string.sw_openwith), getString(R.string.sw_sendto), getString(R.string.sw_allapps), getString(R.string.sw_chooser)};

        // The second newInstance argument is null. show attaches the dialog through the support
        // fragment manager under the given tag.
        ShareDialog.newInstance(files, null, intents, texts).show(getSupportFragmentManager(), "aerezrze");
    }
}
