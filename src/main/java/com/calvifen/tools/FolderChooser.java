/*
 * Shows a dialog in which the user browses the folder tree and picks a writable folder. The tree
 * starts with the directories under the root, or under external storage when the root yields none.
 * FolderChooserAdapter expands rows and reports taps back through setFolderText, which stores the
 * chosen path. The select button hands that path to the callback only after a write test passes;
 * otherwise an alert can switch to the app's external storage folder, opening it in the tree and
 * saving it as a favourite.
 */
package com.calvifen.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FolderChooser {

    public static final String PREFS_NAME = "FolderPrefs";
    private Context mContext = null;
    private TextView choice = null;
    private FolderChooserCallback callback = null;
    private String choosenPath;
    private FolderChooserAdapter foldersAdapter;
    private ListView folderList;
    private int textSize;

    public FolderChooser(final Context c, FolderChooserCallback callback) {
        this.mContext = c;
        this.callback = callback;

        final Dialog dialog = new Dialog(mContext);

        SharedPreferences preferences = mContext.getSharedPreferences("RVPREFS", Context.MODE_PRIVATE);
        // The size is stored as a string with a default of 18; a non-numeric value makes parseInt
        // throw NumberFormatException here.
        textSize = Integer.parseInt(preferences.getString("folder_textsize_list", "18"));

        dialog.setContentView(R.layout.folderchooser);
        dialog.setTitle(R.string.title_folder_chooser);
        dialog.show();

        choice = (TextView) dialog.findViewById(R.id.textView_choice);

        folderList = (ListView) dialog.findViewById(R.id.listView_folders);
        // The adapter starts with no items, and populateFolders fills it below. The same adapter
        // handles both taps and long presses.
        foldersAdapter = new FolderChooserAdapter(mContext, 0, null, this, this.textSize);
        folderList.setAdapter(foldersAdapter);
        folderList.setOnItemClickListener(foldersAdapter);
        folderList.setOnItemLongClickListener(foldersAdapter);

        // rows fade in while sliding down from one row height above
        AnimationSet aset = new AnimationSet(true);
        Animation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(50);
        aset.addAnimation(alpha);
        Animation translator = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translator.setDuration(100);
        aset.addAnimation(translator);
        // A delay of 0.5 starts each row's animation half an animation length after the previous
        // row's.
        LayoutAnimationController controler = new LayoutAnimationController(aset, 0.5f);
        folderList.setLayoutAnimation(controler);


        Button success = (Button) dialog.findViewById(R.id.button_select);
        success.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing is chosen until a row is tapped.
                if (choosenPath == null) {
                    return;
                }
                File choosenDir = new File(choosenPath);
                if (WriteAccessTester.testWriteAccess(choosenDir)) {
                    // The callback runs before dismissal, and detaching the adapter afterwards
                    // leaves the list without rows.
                    FolderChooser.this.callback.onFolderSelected(choosenPath);

                    dialog.dismiss();

                    folderList.setAdapter(null);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    // Cancel only closes the alert, leaving the chooser open for another pick.
                    alertDialog.setNegativeButton(R.string.writeerror_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setNeutralButton(R.string.writeerror_use_appstorage, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File appdir = WriteAccessTester.getAppExternalStorage(mContext);
                            // The folder is created first, so it exists when openFolder lists its
                            // parent's children from disk.
                            appdir.mkdirs();
                            openFolder(WriteAccessTester.getAppExternalStorage(mContext));
                            addToFavs(appdir);
                        }
                    });
                    alertDialog.setMessage(R.string.writeerror_bla);
                    alertDialog.setTitle(R.string.writeerror_title);

                    alertDialog.create().show();
                }
            }
        });

        File topLevel = new File("/");
        // If the root cannot be listed or has no subdirectories, the adapter stays empty and
        // external storage is used instead.
        populateFolders(topLevel, 0);
        if (foldersAdapter.getCount() == 0) {
            populateFolders(Environment.getExternalStorageDirectory(), 0);
        }
    }

    public void openFolder(File folderToOpen) {
        int position = foldersAdapter.openFolder(folderToOpen);
        Log.d("app", "FolderManagementFragment:openFolder: " + folderToOpen.toString() + "position:" + position);
        // Scrolls to the row of the deepest folder matched along the path, then marks the path as
        // chosen.
        this.folderList.setSelection(position);
        this.setFolderText(folderToOpen.getPath());
    }

    private void populateFolders(File f, int level) {
        File[] files = f.listFiles(new FolderFilter());

        if (files == null) {
            // some folders can't be explored
            return;
        }

        ArrayList<FolderData> folderList = new ArrayList<FolderData>();
        for (File foundFile : files) {

            // Top entries get level 0 and no parent, so they are drawn without indentation.
            folderList.add(new FolderData(foundFile, 0, null));
        }

        // Replaces the adapter's whole list, so calling this again does not append to it.
        foldersAdapter.setFoldersList(folderList);

    }

    public void setFolderText(String string) {
        choosenPath = string;

        // The path is stored even when the label view is missing.
        if (choice != null) {
            choice.setText(choosenPath);
        }
    }

    public String getChoiceFolderText() {
        return choosenPath;
    }

    private void addToFavs(File folder) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String favs = settings.getString("favs", "");

        boolean isInFavs = false;
        // Favourites are kept as one colon-separated string, compared without regard to case, and
        // new ones are prepended. Adding /b to "/a" gives "/b:/a", and adding it to an empty
        // string gives "/b:".
        String[] fs = favs.split(":");
        for (String f : fs) {
            if (f.equalsIgnoreCase(folder.getPath())) {
                isInFavs = true;
                break;
            }
        }

        if (!isInFavs) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("favs", folder.getPath() + ":" + favs);
            editor.commit();
        }
    }

    /**
     * Accepts only directories, so files never appear as rows.
     */
    static class FolderFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
