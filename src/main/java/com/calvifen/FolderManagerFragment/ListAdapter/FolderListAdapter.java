/*
 * Displays a folder tree as a flat, indented list of FolderData rows and handles taps, long
 * presses and path-driven expansion for the owning fragment. Expanding a folder inserts its
 * children right after its row, and collapsing removes them together with their listed
 * descendants. This keeps a folder's listed descendants in the rows just below it, and openFolder
 * relies on that when it searches forward along a path. A tap toggles expansion and shows the
 * folder's mozaik. A long press offers to add a favourite, create a subfolder or delete the folder
 * on disk; the favourite and delete actions are gated by a license check.
 */
package com.calvifen.FolderManagerFragment.ListAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.FolderManagerFragment.FolderManagerFragment;
import com.calvifen.FolderManagerFragment.R;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.tools.FolderData;
import com.calvifen.tools.dialogs.PromptDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends ArrayAdapter<FolderData>   implements
                                                                            AdapterView.OnItemClickListener,
                                                                            AdapterView.OnItemLongClickListener,
                                                                            View.OnClickListener
                                                                            {
	
	private Context mContext=null;

    /**
     * Private copy filled in the constructor; every row, index and expansion change works on this
     * list, not on the one given to the superclass.
     */
    private ArrayList<FolderData> items=new ArrayList<FolderData>();
    private FolderManagerFragment fragment=null;
    private int textSize;

    public FolderListAdapter(Context context, int textViewResourceId, ArrayList<FolderData> items, FolderManagerFragment folderManagerFragment,int textsize) {
        super(context, textViewResourceId,items);

		mContext=context;
        this.fragment =folderManagerFragment;
        textSize=textsize;

        // A null list leaves the copy empty.
        if(items!=null)this.items.addAll(items);
    }

    public ArrayList<FolderData> getItems() {
        return items;
    }

    /**
     * Swaps the list by reference with no sorting and no notification; setFoldersList is the
     * variant that does both.
     */
    public void setItems(ArrayList<FolderData> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Null-safe because setItems and setFoldersList can install a null list.
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    			View v = convertView;
                if (v == null) {
            		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The row is inflated without a parent, so explicit list layout params are set
                    // further down.
                    v = vi.inflate(R.layout.group_row, null);
                    
                }

                final FolderData o = items.get(position);
                if (o != null) {
                        TextView title = (TextView) v.findViewById(R.id.explist_title);
                        if (title != null){
                                title.setText(o.getName());
                                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
                        }

                        TextView nbImages = (TextView) v.findViewById(R.id.explist_nb_images);
                        if (nbImages != null){
                            // Shows the count as text, for example "5 images", two size units
                            // smaller than the title.
                            nbImages.setText(o.calculateNbImages()+" images");
                            nbImages.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize-2);
                        }


                        // A non-zero count is drawn green; zero is drawn in opaque grey.
                        if (o.calculateNbImages()!=0){
                            nbImages.setTextColor(Color.GREEN);
                        }
                        else{
                            nbImages.setTextColor(Color.argb(255,119,119,119));
                        }

                        ImageView iv = (ImageView) v.findViewById(R.id.explist_icon);
                        if (iv != null){

                            // Only folders with a non-empty children list get an icon, and that
                            // icon reflects the current expanded or collapsed state.
                            if (o.calculateChildren().size()==0){
                                 iv.setImageDrawable(null);
                            }
                            else
                            {
                                if (o.isExpanded())iv.setImageResource(R.drawable.selector_exp);
                                else iv.setImageResource(R.drawable.selector_col);

                                iv.setOnClickListener(this);
                            }
                        }
                }

                // indent rows according to their depth in the tree
                v.setPadding(o.getLevel()*40,0,0,0);
                // The indent above is level times 40 pixels, for example 80 at level 2. Because
                // the row was inflated without a parent, it gets wrap-content list params here.
                AbsListView.LayoutParams lp= new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(lp);

                v.setBackgroundColor(Color.TRANSPARENT);
                return v;
        }


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		

		// The indices 0, 1 and 2 of this array are the cases handled below: add a favourite, add a
		// subfolder and remove the folder.
		final CharSequence[] menuItems={mContext.getString(R.string.list_addfav),mContext.getString(R.string.list_addsubfolder),mContext.getString(R.string.list_remfolder)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        
		        if (item==0){
		        	// The favourite is added only when checkValidity returns true.
		        	if (LicenseManager.checkValidity(mContext))
        				fragment.addFavFolder((items.get(position)).getPath(),false);
		        }
		        else if (item==1){

                    // The prompt title is the folder name followed by the add label.
                    PromptDialog dlg=new PromptDialog(mContext,items.get(position).getName()+": "+mContext.getString(R.string.folder_add),mContext.getString(R.string.folder_add_entername)) {
                        @Override
                        public boolean onOkClicked(String input) {

                                    try{
                                    // The input is appended to the parent path with a slash, so
                                    // parent "/a" and input "b" give "/a/b".
                                    File f=new File(items.get(position).getPath()+"/"+input);

                                    // An existing file or folder at that path is reported, and
                                    // nothing is created.
                                    if (f.exists()){
                                        Toast.makeText(mContext,R.string.folder_err_already_created,Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        // mkdirs returning false is reported as a failure, and the
                                        // list is left unchanged.
                                        if (f.mkdirs() ){
                                            Toast.makeText(mContext,R.string.folder_err_add_ok,Toast.LENGTH_SHORT).show();
                                            // Under an expanded parent the new row goes directly
                                            // after it, one level deeper and ahead of any children
                                            // already listed, and joins the parent's children; the
                                            // list is not re-sorted. A collapsed parent is expanded,
                                            // which lists the new folder with the others.
                                            FolderData fd=items.get(position);
                                            if (fd.isExpanded()){
                                                FolderData nf=new FolderData(f,fd.getLevel()+1,fd);
                                                items.add(position+1,nf);
                                                fd.calculateChildren().add(nf);
                                            }
                                            else{
                                                int i=0;
                                                for ( FolderData data : fd.refreshChildren() ) {
                                                    items.add(position+i+1,data);
                                                    i++;
                                                }
                                                fd.setExpanded(true);
                                            }
                                            notifyDataSetChanged();
                                        }
                                        else{
                                            Toast.makeText(mContext,R.string.folder_err_add_nok,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    }
                                    catch(Exception e){
                                        // Any exception while creating the folder or updating the
                                        // rows is reported as the same failure.
                                        Toast.makeText(mContext,R.string.folder_err_add_nok,Toast.LENGTH_SHORT).show();
                                    }
                            return true;
                        }
                    };
                    dlg.show();
	        	}
	        	else if (item==2){
	        		
	        		// Deletion is also gated on checkValidity.
	        		if (LicenseManager.checkValidity(mContext)){
                        File f=new File(items.get(position).getPath());

                        String texte;
                        // Any entry inside, whether a file or a folder, selects the warning text.
                        // A non-directory or an unreadable listing counts as empty.
                        if (testHasFiles(f))texte=mContext.getString(R.string.title_remfolder_subs);
                        else texte=mContext.getString(R.string.title_remfolder_nosubs);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                        alertDialogBuilder.setTitle((items.get(position).getName())+": "+mContext.getString(R.string.folder_rem));

                        alertDialogBuilder.setMessage(texte);

                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                try{
                                    // position is the row captured at the long press; the
                                    // confirmation acts on whatever entry sits there now.
                                    FolderData fd=items.get(position);
                                    File f=new File(fd.getPath());


                                    List<FolderData> lf= fd.calculateChildren();
                                    if (lf.size()!=0){
                                        // The folder is collapsed first so that removing its row
                                        // leaves no orphaned child rows. A collapsed folder has no
                                        // children listed.
                                        if (fd.isExpanded()){

                                            for ( FolderData data : fd.calculateChildren() ) {
                                                data.removeChildrenFromList(items);

                                                data.setExpanded(false);
                                                items.remove(data);
                                            }
                                            fd.setExpanded(false);
                                        }
                                    }
                                    // After the collapse, the folder's row is still at position,
                                    // because its descendants were listed after it.
                                    items.remove(position);
                                    recFileDelete(f);
                                    // A folder left on disk, for example with an unreadable
                                    // subfolder, gets its row back, collapsed.
                                    if (f.exists()){
                                        items.add(position,fd);
                                        Toast.makeText(mContext,R.string.folder_err_rem_nok,Toast.LENGTH_SHORT).show();
                                    }
                                    notifyDataSetChanged();
                                }
                                catch(Exception e){
                                    // Any exception during collapse or delete is reported as a
                                    // removal failure.
                                    Toast.makeText(mContext,R.string.folder_err_rem_nok,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();



	        		}
	        	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
		// Returning true consumes the long press.
		return true;
	}
	
	/**
	 * Returns true only for a directory whose listing is readable and non-empty.
	 */
	private boolean testHasFiles(File file){
		boolean res=false;

	    if (file.isDirectory()){
	    	File listing[]=file.listFiles(); 
    		if (listing!=null && listing.length!=0)res=true;
	    }

		return res;	
	}
	
	/**
	 * Deletes the children before the directory itself. The results of the individual deletes are
	 * ignored, and a directory whose listing cannot be read (null) is only deleted itself.
	 */
	private void recFileDelete(File file){
		File listing[]=file.listFiles(); 
		if (listing!=null)
		for (File f:listing){
		    if (f.isDirectory())recFileDelete(f);
		    else f.delete();
		}
		file.delete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		Log.d("app","onItemClick");
		
		FolderData fd=items.get(position);

        

			// A folder with no children is neither expanded nor collapsed; it is only shown.
			List<FolderData> lf= fd.calculateChildren();
			if (lf.size()!=0){
				if (fd.isExpanded()){

					// Each child first drops its own listed descendants and is marked collapsed,
					// so a later expand of it starts from a clean state.
					for ( FolderData data : fd.calculateChildren() ) {
						data.removeChildrenFromList(items);
						
						data.setExpanded(false);
					    items.remove(data);
					}
					fd.setExpanded(false);

					notifyDataSetChanged();
				}
				else{
                    int i=0;
                    for ( FolderData data : fd.refreshChildren() ) {

                        // Children are inserted in order right after the row. For example, a
                        // folder at position 3 with three children fills rows 4, 5 and 6.
                        items.add(position+i+1,data);
                        i++;
                    }
                    fd.setExpanded(true);

                    notifyDataSetChanged();
                }
			}

			try{
			   // The mozaik is shown for leaf, expanded and collapsed folders alike; exceptions
			   // here are ignored.
			   fragment.showMozaik(fd.getFile());
			}
			catch(Exception e){

			}

	}

	public void setFoldersList(ArrayList<FolderData> list){
		 // Adopts the given list by reference and sorts it in place with FolderData's natural
		 // order, so the caller's list is reordered too.
		 items=list;
		Collections.sort(items);
		 for (FolderData df : items ){
			df.calculateChildren();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

	}
	
	// Expands every folder along the given path and returns the position of the deepest one found
	public int openFolder(File folder){
		// Splitting "/a/b" yields "", "a" and "b". Empty segments are skipped, so navPath grows to
		// "/a" and then to "/a/b". A relative path also gets a leading slash.
		String [] paths=folder.getPath().split("/");
		String navPath="";
        FolderData fd=null;
		
		int position=0;
		for (String s: paths){
			
			if (!s.equals("")){
				navPath+="/"+s;
                // The search starts at the previous match because descendants follow their
                // ancestor; the first matching row wins.
                for (int i=position;i<items.size();i++){
                    FolderData f=items.get(i);
                    if (f.getPath().equals(navPath)){
                        position=i;
                        fd=f;
                        break;
                    }

                }
				// fd keeps the last match, so an unmatched segment rechecks the previous folder,
				// which is already expanded, and changes nothing.
				if (fd!=null){
					
					if( !fd.isExpanded()){
						int i = 0;
					    for ( FolderData data : (fd.refreshChildren())) {
					        // The children go directly after the matched row, so the next segment
					        // is found among them.
					        items.add(position+i+1,data);
					        i++;
					    }				
						fd.setExpanded(true);
					}
				}

			}
		}

		notifyDataSetChanged();
		// Returns the index of the deepest matched row, or 0 when no segment matched.
		return position;
	}
}
