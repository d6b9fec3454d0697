/*
 * Shows a paged dialog in which each page lists the apps that can handle one intent action for a
 * set of files, and launches the app the user taps. newInstance stores the file paths, the
 * optional extra paths, the action strings and the page names as arguments. onCreateView turns
 * those paths back into File lists and gives them to a pager adapter that builds one
 * actionGridViewFragment per action. Each page queries the package manager with an intent built
 * for its action and fills a grid through gridAppsAdapter. A tap builds a second intent aimed at
 * the chosen component and starts it.
 */
package com.calvifen.sharewith;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareDialog extends DialogFragment {

    View rootView;
    /**
     * Filled from arguments in onCreateView; SectionsPagerAdapter reads it when it creates pages,
     * so it must be set before the ViewPager asks for them.
     */
    private ArrayList<File> mFiles=null;
    /**
     * Stays null when no additional paths were passed, and pages treat null as "no extra files".
     */
    private ArrayList<File> mAddFiles=null;
    /**
     * Parallel to intentNames by index: intentActions[i] is the action for page i and
     * intentNames[i] is its title.
     */
    private String [] intentActions;
    private String [] intentNames;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    FragmentManager fragmentManager =null;

    /**
     * Files travel as absolute path strings because the arguments Bundle holds only strings here.
     * files must be non-null because it is iterated. A null addfiles stores a null list under
     * "addfilepaths", which onCreateView checks for.
     */
    public static ShareDialog newInstance(ArrayList<File> files, ArrayList<File> addfiles, String [] actions, String [] names) {
        Bundle args;
        ShareDialog frag = new ShareDialog();
        ArrayList<String> list = new ArrayList<String>();
        for (File file : files)
        {
            String fullpath = file.getAbsolutePath();
            list.add(fullpath);
        }
        ArrayList<String> addlist = null;
        if (addfiles!=null) {
            addlist = new ArrayList<String>();
            for (File file : addfiles) {
                String fullpath = file.getAbsolutePath();
                addlist.add(fullpath);
            }
        }
        args = new Bundle();
        args.putStringArrayList("filepaths", list);
        args.putStringArrayList("addfilepaths", addlist);
        args.putStringArray("intentActions", actions);
        args.putStringArray("intentNames", names);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.paged_dialog, container, false);
        // Rebuilt on every view creation, so mFiles matches the arguments even after the view is
        // recreated.
        mFiles = new ArrayList<File>();

        // fetch arguments and convert to File objects ...
        ArrayList<String> list = getArguments().getStringArrayList("filepaths");
        for (String fileName : list)
        {
            mFiles.add(new File(fileName));
        }

        // fetch additional arguments
        list = getArguments().getStringArrayList("addfilepaths");
        // A null list leaves mAddFiles null. An empty list gives an empty, non-null mAddFiles.
        if (list!=null)
        {
        mAddFiles = new ArrayList<File>();
        for (String fileName : list)
        {
            mAddFiles.add(new File(fileName));
        }
        }
        intentActions = getArguments().getStringArray("intentActions");
        intentNames = getArguments().getStringArray("intentNames");

        // The count comes from the main files only. For example, three files give "Share 3 files",
        // and one file still gives "Share 1 files".
        getDialog().setTitle("Share "+mFiles.size()+" files");
        // The child fragment manager is used because the page fragments are nested inside this
        // dialog fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager= (ViewPager)rootView.findViewById(R.id.pager);
        // Setting the adapter makes the pager ask getCount and getItem, so the action arrays must
        // already be loaded.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        return rootView;
    }

    /**
     * One pager page: it rebuilds its own copy of the file lists from arguments, lists the apps
     * for the action at its section index and starts the tapped app with a fully built intent.
     */
    public static class actionGridViewFragment extends Fragment {

        private ArrayList<File> mFiles=null;

        private ArrayList<File> mAddFiles=null;
        private String [] intentActions;
        public static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Uses the same argument keys as ShareDialog.newInstance, plus the page index, which later
         * selects the action from the actions array.
         */
        public static Fragment newInstance(ArrayList<File> files, ArrayList<File> addfiles, String [] actions, String [] names, int section) {
            Bundle args;
            actionGridViewFragment frag = new actionGridViewFragment();
            ArrayList<String> list = new ArrayList<String>();
            for (File file : files)
            {
                String fullpath = file.getAbsolutePath();
                list.add(fullpath);
            }
            ArrayList<String> addlist = null;
            if (addfiles!=null) {
                addlist = new ArrayList<String>();
                for (File file : addfiles) {
                    String fullpath = file.getAbsolutePath();
                    addlist.add(fullpath);
                }
            }
            args = new Bundle();
            args.putStringArrayList("filepaths", list);
            args.putStringArrayList("addfilepaths", addlist);
            args.putStringArray("intentActions", actions);
            args.putStringArray("intentNames", names);
            args.putInt(ARG_SECTION_NUMBER, section);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            final int choice;
            View rootView = inflater.inflate(R.layout.share_dialog, container, false);
            // choice indexes intentActions, so it must be below that array's length, which the
            // pager ensures through getCount.
            choice = getArguments().getInt(ARG_SECTION_NUMBER);
            mFiles = new ArrayList<File>();

            // fetch arguments and convert to File objects ...
            ArrayList<String> list = getArguments().getStringArrayList("filepaths");
            for (String fileName : list)
            {
                mFiles.add(new File(fileName));
            }
            list = getArguments().getStringArrayList("addfilepaths");
            // Unlike the dialog, an empty extra list also leaves mAddFiles null, so
            // prepareActionIntent sees null rather than an empty list.
            if (list!=null && list.size()!=0)
            {
                mAddFiles = new ArrayList<File>();
                for (String fileName : list)
                {
                    mAddFiles.add(new File(fileName));
                }
            }
            intentActions = getArguments().getStringArray("intentActions");
            String [] intentNames = getArguments().getStringArray("intentNames");

            // fetch the icons for supported apps listed in the Intent we just prepared
            Intent intent = prepareQueryIntent(intentActions[choice]);

            // Declared final so the click listener can read it. The grid adapter is backed by this
            // same list, so a grid position maps to the same ResolveInfo here.
            final List<ResolveInfo> openWithList = getActivity().getPackageManager().queryIntentActivities(intent, 0);

            // with the list in hand, prepare the adapter for the GridView
            gridAppsAdapter adapter = new gridAppsAdapter(getActivity(), 0,0, mFiles, intentActions[choice], openWithList);

            GridView grid = (GridView)rootView.findViewById(R.id.gridView);
            grid.setAdapter(adapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The package name comes from applicationInfo and the class from
                    // activityInfo.name; together they name the exact activity that was shown in
                    // the tapped cell.
                    ActivityInfo activity = openWithList.get(position).activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                            activity.name);
                    // here is where we fire the chosen Intent ...
                    Intent i = prepareActionIntent(name, intentActions[choice]);
                    // The intent is explicit and carries FLAG_ACTIVITY_NEW_TASK, so the chosen app
                    // opens in its own task.
                    getActivity().startActivity(i);

                }
            });

            return rootView;
        }

        /**
         * Returns null when the extension has no known type (or the path has no dot) and the name
         * ends in none of the listed raw suffixes. Using Locale.US for case changes avoids
         * locale-specific rules, such as the Turkish dotless i. For example, "IMG_1.NEF" with no
         * platform mapping becomes "image/nef".
         */
        public String getMimeFromFile (File file)
        {
            // Taking the text from the last dot keeps dots in directory names out of the lookup.
            // With no dot, lastIndexOf gives -1 and max turns it into 0, so the whole path is
            // passed. Lower-casing matters because the platform table uses lower-case extensions;
            // for example, "/x/IMG.JPG" looks up "jpg".
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath().substring(Math.max(0, file.getPath().lastIndexOf("."))).toLowerCase(Locale.US));
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // quicktime is a problematic type...use a wildcard
            if ("video/quicktime".equals(type)) type = "video/*";
            // some raw files dont pick up a type ...
            if (type==null) {
                // This matches the name suffix without a dot, so it runs only when the extension
                // lookup found nothing.
                String upperName = file.getName().toUpperCase(Locale.US);
                if (upperName.endsWith("NEF")) type = "image/nef";
                else if (upperName.endsWith("CR2")) type = "image/cr2";
                else if (upperName.endsWith("DNG")) type = "image/dng";
                else if (upperName.endsWith("ORF")) type = "image/orf";
                else if (upperName.endsWith("ARW")) type = "image/arw";
                else if (upperName.endsWith("RW2")) type = "image/rw2";
                else if (upperName.endsWith("RAF")) type = "image/raf";
                else if (upperName.endsWith("PEF")) type = "image/pef";
                else if (upperName.endsWith("SRW")) type = "image/srw";
            }
            // Callers pass this straight to setDataAndType, so a null here gives an intent with
            // data but no type.
            return type;
        }

        private Intent prepareQueryIntent (String inactionString ) {
            Intent shareIntent = new Intent(inactionString);
            if (mFiles.size() == 1) {
                String type = getMimeFromFile(mFiles.get(0));
                Log.d("app", "mime type is: " + type);
                shareIntent.setDataAndType(Uri.fromFile(mFiles.get(0)), type);
            } else {
                shareIntent.setType("image/*");
            }
            return shareIntent;
        }

        /**
         * Builds the launch intent in three cases: VIEW, SEND or SEND_MULTIPLE, and any other
         * action. Each case sets data, type and the EXTRA_STREAM extra, and the shared tail then
         * makes the intent explicit for the tapped component.
         */
        private Intent prepareActionIntent(ComponentName component, String actionString)
        {
            Intent shareIntent = null;
            if ("android.intent.action.VIEW".equalsIgnoreCase(actionString))
            {
                shareIntent = new Intent(actionString);
                if (mFiles.size()==1) {
                    Uri uri = Uri.fromFile(mFiles.get(0));
                    shareIntent.setDataAndType(uri, getMimeFromFile(mFiles.get(0)));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                else {
                    // indiscriminate sending of files is only allowed with pics and vids
                    int allMovies = 1;
                    // The loop stops at the first name not ending in ".MOV". For example,
                    // ["a.MOV", "b.jpg"] sets allMovies to 0 on the second file, so the type
                    // becomes "image/jpg".
                    for (int index = 0; index < mFiles.size() && allMovies==1; index++) {
                        String filename = mFiles.get(index).getName();
                        if (!filename.toUpperCase(Locale.US).endsWith(".MOV"))
                            allMovies = 0;
                    }
                    // assume either all photos or all movs in the pack
                    if (allMovies==1)
                        shareIntent.setType("video/*");
                    else
                        shareIntent.setType("image/jpg");
                    // Every main file becomes a file Uri in EXTRA_STREAM. Extra files are not
                    // added in the VIEW case.
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for (File file : mFiles) {
                        Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
                        files.add(uri);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                }
            }
            else if ("android.intent.action.SEND".equalsIgnoreCase(actionString) ||
                     "android.intent.action.SEND_MULTIPLE".equalsIgnoreCase(actionString) ) {
                // if only one selected photo or video, use ACTION_SEND
               if (mFiles.size()==1 && (mAddFiles==null || mAddFiles.size()==0)) {
                    // A single file with no extra files always uses ACTION_SEND, even when the
                    // page's action was SEND_MULTIPLE.
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(mFiles.get(0));
                    shareIntent.setDataAndType(uri, getMimeFromFile(mFiles.get(0)));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                // else ACTION_SEND_MULTIPLE
                else {
                    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for (File file : mFiles) {
                        Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
                        files.add(uri);
                    }
                   // if any 'additional files' are included, add them
                    if (mAddFiles!=null) {
                        for (File file : mAddFiles) {
                            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
                            files.add(uri);
                        }
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                }
            } else {
                // For any other action the requested action string is kept, and only the payload
                // depends on the file count.
                if (mFiles.size()==1) {
                    shareIntent = new Intent(actionString);
                    Uri uri = Uri.fromFile(mFiles.get(0));
                    shareIntent.setDataAndType(uri, getMimeFromFile(mFiles.get(0)));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = new Intent(actionString);
                    shareIntent.setType("image/*");
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for (File file : mFiles) {
                        Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
                        files.add(uri);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                }
            }
            // Applies to all three cases. setFlags replaces any earlier flags rather than adding
            // to them.
            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Setting the component makes the intent go only to the app the user tapped, whatever
            // other apps match.
            shareIntent.setComponent(component);
            return shareIntent;
        }
    }

    /**
     * Declared as an inner, non-static class so it can read the dialog's mFiles, mAddFiles and
     * action arrays. getItem runs only when the pager needs a page that does not exist yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return actionGridViewFragment.newInstance(mFiles, mAddFiles, intentActions, intentNames, position);
        }

        @Override
        public int getCount() {
            // one page per intent action
            return intentActions.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // intentNames must have at least as many entries as intentActions, because positions
            // run up to getCount minus one. Upper-casing with Locale.US keeps titles the same on
            // every device locale.
            return intentNames[position].toUpperCase(Locale.US);
        }
    }
}
