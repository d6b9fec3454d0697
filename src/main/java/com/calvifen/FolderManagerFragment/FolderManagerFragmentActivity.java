/*
 * Hosts one FolderManagerFragment in the activity's content view and passes the intent extras as
 * its arguments.
 */
package com.calvifen.FolderManagerFragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * activity wrapper class for the folder manager view
 *
 */
public class FolderManagerFragmentActivity extends FragmentActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would duplicate it.
		if (savedInstanceState == null) {
			FolderManagerFragment fmanager=new FolderManagerFragment();
			fmanager.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fmanager)
					.commit();
		}
	}
	
}
