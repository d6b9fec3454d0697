/*
 * Turns a list of resolved activities into grid cells that show each app's label and icon. The
 * list passed to super is the backing data, so getItem(position) returns the same ResolveInfo the
 * page's click listener uses.
 */
package com.calvifen.sharewith;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class gridAppsAdapter extends ArrayAdapter<ResolveInfo> {

        Context mContext=null;
        PackageManager mgr=null;
        String action;

        public gridAppsAdapter(Context context, int resource, int textViewResourceId, ArrayList<File> list, String inAction, List<ResolveInfo> appsList) {
        super(context, resource, textViewResourceId, appsList);
        mContext=context;
        mgr=mContext.getPackageManager();
        action=inAction;
        }

        @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused, and every field is reset below so that the old app's
        // data never shows.
        View row=convertView;

        if (row==null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.app_entry, null);
        }

        TextView textView = (TextView)row.findViewById(R.id.textView_app);
        ImageView imageView = (ImageView)row.findViewById(R.id.imageView_app);

        // The activity's own component is used, so an app with several matching activities can
        // show a different icon for each one.
        ComponentName component = new ComponentName(
                getItem(position).activityInfo.packageName,
                getItem(position).activityInfo.name);
        textView.setText(getItem(position).loadLabel(mgr));
        textView.setSelected(true);
        // When the package is not found, the entry's own (or the default) icon replaces the one a
        // recycled row still shows.
        try {
            // An icon lookup for a package that is no longer installed throws, and the catch below
            // handles that case.
            imageView.setImageDrawable(mgr.getActivityIcon(component));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            imageView.setImageDrawable(getItem(position).loadIcon(mgr));
        }
        return row;
    }

}
