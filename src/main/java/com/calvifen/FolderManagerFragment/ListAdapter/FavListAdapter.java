/*
 * Shows favourite folder paths as plain text rows and passes actions on them to the owning
 * fragment. A tap reads the path back from the tapped row's text, opens that folder in the
 * fragment and then shows its mozaik. A long press opens a one-entry action dialog whose choice
 * asks the fragment to remove the favourite at that position. The row count and the row contents
 * come from the adapter's own copy of the list, not from the list handed to the superclass.
 */
package com.calvifen.FolderManagerFragment.ListAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.FolderManagerFragment.FolderManagerFragment;
import com.calvifen.FolderManagerFragment.R;

import java.io.File;
import java.util.ArrayList;

public class FavListAdapter extends ArrayAdapter<String>   implements
                                                                            AdapterView.OnItemClickListener,
                                                                            AdapterView.OnItemLongClickListener
                                                                             {
	
	private Context mContext=null;

    /**
     * Private copy filled in the constructor; the superclass keeps the caller's list, but getCount
     * and getView read only this one.
     */
    private ArrayList<String> items=new ArrayList<String>();
    private FolderManagerFragment fragment=null;
    private int textSize;

    public FavListAdapter(Context context, int textViewResourceId, ArrayList<String> items, FolderManagerFragment folderManagerFragment,int textsize) {
        super(context, textViewResourceId,items);

		mContext=context;
        this.fragment =folderManagerFragment;
        textSize=textsize;

        // A null list leaves the copy empty, so the adapter reports zero rows.
        if(items!=null)this.items.addAll(items);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    /**
     * Swaps the list by reference without notifying observers, so the caller has to trigger the
     * redraw.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    			View v = convertView;
                // New rows are bare TextViews, and the text size is applied only when a row is
                // created; recycled rows keep it.
                if (v == null) {
					v=new TextView(mContext);
                    ((TextView)v).setTextSize(textSize);
                }

                final String o = items.get(position);
                if (o != null) {
                        ((TextView) v).setText(o);
                }
                v.setBackgroundColor(Color.TRANSPARENT);
                return v;
        }


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		
		// The menu has a single entry, so index 0 is the only choice and it means removing the
		// favourite.
		final CharSequence[] menuItems={mContext.getResources().getString(R.string.list_remfav)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(mContext, menuItems[item], Toast.LENGTH_SHORT).show();
		        
		        if (item==0){
       			 	// position is the row index captured when the long press happened.
       			 	fragment.remFavFolder(position);
         		}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
		// Returning true consumes the long press, so no click is delivered for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		Log.d("app","onItemLongClick");

        // The path comes from the row's displayed text, which getView set from the list entry.
        File f=new File(((TextView)view).getText().toString());
        fragment.openFolder(f);
        fragment.showMozaik(f);
	}
	
	
}
