/*
 * Backs the folder list with a flat list in which each expanded folder is followed directly by its
 * visible descendants, each row indented by its level. Taps toggle a folder's expansion by
 * inserting or removing its cached children and report the path to the FolderChooser. Long presses
 * prompt for a name and create a subfolder, and openFolder expands every folder along a given
 * path. getCount and getView read the adapter's own items list rather than ArrayAdapter's storage.
 */
package com.calvifen.tools;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.tools.dialogs.PromptDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FolderChooserAdapter extends ArrayAdapter<FolderData> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final int viewHeight = 45;
    private Context mContext = null;
    private ArrayList<FolderData> items = new ArrayList<FolderData>();
    private FolderChooser chooser = null;
    private int textSize;

    public FolderChooserAdapter(Context context, int textViewResourceId, ArrayList<FolderData> items, FolderChooser chooser, int textSize) {
        super(context, textViewResourceId, items);

        mContext = context;
        this.chooser = chooser;
        this.textSize = textSize;

        if (items != null) {
            // The given list is copied, so later changes to it do not affect the rows; setItems
            // and setFoldersList instead keep the caller's list.
            this.items.addAll(items);
        }
    }

    public ArrayList<FolderData> getItems() {
        return items;
    }

    public void setItems(ArrayList<FolderData> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Positions past the end of items get no row view.
        if (position >= getCount()) {
            return null;
        }

        View view = convertView;
        // Reuses a recycled row when the list passes one, and inflates group_row otherwise.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(R.layout.group_row, null);
        }

        FolderData d = items.get(position);
        if (d != null) {

            TextView tvTitle = (TextView) view.findViewById(R.id.explist_title);
            if (tvTitle != null) {

                tvTitle.setText(d.getName());
                tvTitle.setTextSize(textSize);
            }

            TextView tvNb = (TextView) view.findViewById(R.id.explist_nb_images);
            if (tvNb != null) {
                // Each row shows how many matching files its folder holds: green when there are
                // any, grey when there are none.
                tvNb.setText("" + d.calculateNbImages() + " images");
                tvNb.setTextSize(this.textSize - 2);
                if (d.calculateNbImages() != 0) {
                    tvNb.setTextColor(Color.GREEN);
                } else {
                    tvNb.setTextColor(Color.argb(255, 119, 119, 119));
                }
            }

            ImageView icon = (ImageView) view.findViewById(R.id.explist_icon);
            if (icon != null) {
                // Folders without subfolders get no icon; otherwise the icon shows whether the
                // folder is expanded.
                if (d.calculateChildren().size() == 0) {
                    icon.setImageDrawable(null);
                } else {
                    if (d.isExpanded()) {
                        icon.setImageResource(R.drawable.selector_exp);
                    } else {
                        icon.setImageResource(R.drawable.selector_col);
                    }
                }
            }
        }

        // Indents 40 pixels per level, so a level 2 folder starts 80 pixels in.
        view.setPadding(d.getLevel() * 40/* put parametrizable value here */, 0, 0, 0);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {

        Log.d("app", "onItemClick");

        FolderData folderData = items.get(index);

        if (folderData.calculateChildren().size() != 0) {

            if (folderData.isExpanded()) {
                // collapse
                for (FolderData child : folderData.calculateChildren()) {

                    // The descendants of expanded children go first, then the child itself.
                    // Removal matches the same objects that expansion inserted, which
                    // calculateChildren keeps by caching.
                    child.removeChildrenFromList(items);

                    child.setExpanded(false);
                    items.remove(child);

                }

                folderData.setExpanded(false);
                this.notifyDataSetChanged();
            } else {
                // expand
                int diff = 0;
                for (FolderData child : folderData.calculateChildren()) {
                    // Children go right below the tapped row in sorted order: at index 3 with
                    // children A and B, A lands at 4 and B at 5.
                    items.add(index + diff + 1, child);
                    diff++;
                }

                folderData.setExpanded(true);
                this.notifyDataSetChanged();
            }
        }
        // The tapped folder becomes the chosen path whether or not it has subfolders.
        chooser.setFolderText(folderData.getPath());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        PromptDialog pd = new PromptDialog(mContext,
                items.get(position).getName() + ": " + mContext.getString(R.string.folder_add),
                mContext.getString(R.string.folder_add_entername)) {

            @Override
            public boolean onOkClicked(String string) {
                try {
                    // The name is appended to the pressed folder's path; mkdirs also creates any
                    // missing intermediate folders the name contains.
                    File newFolder = new File(items.get(position).getPath() + "/" + string);
                    if (newFolder.exists()) {
                        Toast.makeText(mContext, R.string.folder_err_already_created, Toast.LENGTH_SHORT).show();
                    } else if (newFolder.mkdirs()) {
                        Toast.makeText(mContext, R.string.folder_err_add_ok, Toast.LENGTH_SHORT).show();

                        // The new folder is inserted directly below its parent, one level deeper,
                        // without re-sorting.
                        items.add(position + 1, new FolderData(newFolder, items.get(position).getLevel() + 1, items.get(position)));
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext, R.string.folder_err_add_nok, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Any exception while creating the folder shows the same failure message as a
                    // failed mkdirs.
                    Toast.makeText(mContext, R.string.folder_err_add_nok, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        };

        pd.show();

        // Consumed, so the row is not also clicked (expanded or collapsed) behind the prompt.
        return true;
    }

    public void setFoldersList(ArrayList<FolderData> folderList) {

        this.items = folderList;
        // Sorts the caller's list in place, since that list is kept rather than copied.
        Collections.sort(items);

        // compute children up front so the expand icons are known
        for (FolderData f : items) {
            f.calculateChildren();
        }

        notifyDataSetChanged();
    }

    public int openFolder(File folderToOpen) {
        // Splits on runs of slashes or backslashes. For /storage/emulated/0 the leading empty
        // piece is skipped, and the candidates are /storage, then /storage/emulated, then
        // /storage/emulated/0.
        String[] folderElements = folderToOpen.getPath().split("[/\\\\]+");

        String candidate = "";
        FolderData found = null;
        int prevIndex = 0;
        for (String s : folderElements) {
            if (s.equals("")) {
                continue;
            }

            candidate += File.separator + s;

            // The search resumes from the last match, since descendants are inserted after their
            // ancestor.
            for (int i = prevIndex; i < items.size(); i++) {
                FolderData f = items.get(i);
                if (f.getPath().equals(candidate)) {
                    found = f;
                    prevIndex = i;
                    break;
                }
            }

            if (found != null) {
                // Folders that are already expanded are left alone so their children are not
                // inserted twice. refreshChildren re-reads the disk, so newly created folders
                // appear.
                if (!found.isExpanded()) {
                    int extra = 0;
                    for (FolderData n : found.refreshChildren()) {
                        items.add(prevIndex + extra + 1, n);
                        extra++;
                    }
                    found.setExpanded(true);
                }
            }

        }


        this.notifyDataSetChanged();

        // Index of the last folder matched, or 0 when none matched.
        return prevIndex;
    }
}
