/*
 * Shows storage statistics for the app caches as a settings entry and lets the user empty them.
 * onBindView keeps the bound view, wires the clear button and calls refreshStats. refreshStats
 * rebuilds a four-row list and a pie chart from the volume holding the internal cache dir and from
 * the sizes of the internal and external cache dirs. Clearing runs only when the license check
 * passes; it deletes both cache trees and then refreshes, so the figures match the new state.
 */
package com.calvifen.RawVision.rvprefs;

import android.content.Context;
import android.graphics.Color;
import android.os.StatFs;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvifen.RawVision.R;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.view.ColoredListItem;
import com.calvifen.view.PieChartView;

import java.io.File;
import java.util.ArrayList;

/**
 * Preference displaying cache relative statistics
 *
 */
public class CachePreference extends Preference {
    private Context mContext = null;
    /**
     * Set by onBindView; refreshStats finds its list and chart containers through it, so
     * refreshStats must not run before a bind.
     */
    private View rootView = null;

    public CachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setLayoutResource(R.layout.cache_manager);
        setTitle("titlecache");
        setSummary("summarycache");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        rootView = view;

        Button b = (Button) rootView.findViewById(R.id.button_clearcache);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View clicked) {
                if (!LicenseManager.checkValidity(mContext)) {
                    return;
                }
                clearDir(mContext.getCacheDir());
                clearDir(mContext.getExternalCacheDir());
                refreshStats();
            }
        });

        refreshStats();
    }

    private void refreshStats() {
        LinearLayout c = (LinearLayout) rootView.findViewById(R.id.linearlayout_datalist);

        // Drops the rows from the previous refresh, so a refresh after clearing replaces them
        // instead of stacking duplicates.
        c.removeAllViews();


        File f = mContext.getCacheDir();
        // The statistics describe the whole volume holding the internal cache dir, not the folder
        // alone; each factor is widened to long before multiplying so large volumes do not
        // overflow int.
        StatFs stat = new StatFs(f.getPath());
        long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        long bytesFree = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();


        c.addView(ColoredListItem.getNewItem(mContext, Color.GRAY, "total space disk ", getFormattedBytesSize(bytesTotal)));
        c.addView(ColoredListItem.getNewItem(mContext, Color.WHITE, "free space on disk: ", getFormattedBytesSize(bytesFree)));

        double cacheSize = getDirSize(f);
        c.addView(ColoredListItem.getNewItem(mContext, Color.RED, "RawVision cache space: ", getFormattedBytesSize(cacheSize)));
        double extCacheSize = getDirSize(mContext.getExternalCacheDir());
        c.addView(ColoredListItem.getNewItem(mContext, Color.MAGENTA, "RawVision ext. cache space: ", getFormattedBytesSize(extCacheSize)));

        RelativeLayout r = (RelativeLayout) rootView.findViewById(R.id.view_camembert);

        r.removeAllViews();
        PieChartView pieChart = new PieChartView(mContext, null);

        // Colors and values are added in matching order, so the i-th color paints the i-th slice:
        // other used space, free space, internal cache, external cache.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.GRAY);
        colors.add(Color.WHITE);
        colors.add(Color.RED);
        colors.add(Color.MAGENTA);


        ArrayList<Float> values = new ArrayList<Float>();
        // Other used space is whatever is neither free nor counted in the two caches; for example
        // 100 total, 40 free and caches of 10 and 5 give 45.
        values.add((float) (bytesTotal - bytesFree - cacheSize - extCacheSize));
        values.add((float) bytesFree);
        values.add((float) cacheSize);
        values.add((float) extCacheSize);

        pieChart.setColoredValues(colors, values);
        r.addView(pieChart);
    }

    // = prefixes ==============================================================================================================================================================================================================================================

    private String getRecursiveFormattedBytesSize(double bytes) {
        if (bytes < 1025) return bytes + " o";
        if (bytes < 1048576 + 1) {
            int b = (int) (bytes / 1024);
            return b + " ko " + getRecursiveFormattedBytesSize(bytes - b * 1024);
        }
        if (bytes < 1073741824 + 1) {
            int b = (int) (bytes / 1048576);
            return b + " mo " + getRecursiveFormattedBytesSize(bytes - b * 1048576);
        }
        ;
        if (bytes < 1073741824 + 1) {
            int b = (int) (bytes / 1073741824);
            return b + " go " + getRecursiveFormattedBytesSize(bytes - b * 1073741824);
        }
        ;
        return null;
    }

    /**
     * Picks one unit by threshold. Up to 1024 bytes it prints the raw double with " o", so 1024
     * gives "1024.0 o". 1536 falls in the Ko band and gives 1.50 Ko, with the decimal separator of
     * the default locale.
     */
    private String getFormattedBytesSize(double bytes) {
        if (bytes < 1025) return bytes + " o";
        if (bytes < 1048577) return String.format("%.02f Ko", ((float) (bytes / 1024d)));
        if (bytes < 1073741825) return String.format("%.02f Mo", ((float) (bytes / 1048576d)));
        return String.format("%.02f Go", ((float) (bytes / 1073741824d)));
    }


    // = tools =================================================================================================================================================================================================================================================

    private void clearDir(File f) {
        // external cache dir is null when external storage is unavailable
        if (f == null) return;

        // Deletes depth first: each subdirectory is emptied by the recursive call before its own
        // delete, since File.delete only removes empty directories. The top directory itself is
        // kept.
        for (File i : f.listFiles()) {
            if (i.isDirectory()) {
                clearDir(i);
                i.delete();
            } else {
                i.delete();
            }
        }
    }

    /**
     * Sums file lengths in bytes over the whole tree and returns 0 for a null directory, such as
     * an absent external cache.
     */
    private double getDirSize(File f) {
        double size = 0;

        if (f == null) return 0;

        for (File i : f.listFiles()) {
            if (i.isDirectory()) {
                size += getDirSize(i);
            } else {
                size += i.length();
            }
        }

        return size;
    }
}
