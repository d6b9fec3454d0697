/*
 * Shows a folder tree as one flat list in which an expanded folder's subfolders sit right after
 * it, indented by level, and edits that list in place as folders are expanded, collapsed, created
 * or deleted. A tap toggles a folder: collapsing removes its descendants with
 * removeChildrenFromList, expanding inserts refreshChildren after it, and either way the fragment
 * shows the folder. A long press offers adding the folder to favourites, creating a subfolder on
 * disk, or deleting the folder and its contents after a confirmation. The first and third actions
 * require LicenseManager.checkValidity to pass. openFolder expands each folder along a path and
 * returns the index of the deepest match.
 */
package com.calvifen.RawVision.adapter;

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

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.fragment.FolderManagerFragment;
import com.calvifen.licensing.LicenseManager;
import com.calvifen.tools.FolderData;
import com.calvifen.tools.dialogs.PromptDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FolderListAdapter extends ArrayAdapter<FolderData> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,View.OnClickListener
{
	private		Context						mContext = null;
	/**
	 * Order here is the on-screen order, and each expanded folder's shown descendants must
	 * directly follow it. The constructor fills it with a copy; setItems and setFoldersList
	 * replace it by reference.
	 */
	private		ArrayList<FolderData>		items = new ArrayList<FolderData>();	
	private		FolderManagerFragment		fragment = null;
	
	private int textSize;

	public FolderListAdapter(Context context, int textViewResourceId, ArrayList<FolderData> objects, FolderManagerFragment fragment,int textSize) 
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		this.fragment=fragment;
		this.textSize=textSize;
		if(objects != null)
		{
			items.addAll(objects);
		}
	}
	
	public ArrayList<FolderData> getItems() {
		return items;
	}

	public void setItems(ArrayList<FolderData> items) {
		this.items = items;
	}

    @Override
    public int getCount() 
    {
        // A null list set through setItems gives zero rows.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;

        if (v == null) 
        {
            LayoutInflater vi;
            vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated only when no recycled view is supplied.
            v = vi.inflate(R.layout.group_row, null);
        }

        FolderData folderData = items.get(position);
        
		if (folderData != null) 
		{
            TextView title = (TextView) v.findViewById(R.id.explist_title);
            
            if (title != null)
            {
               title.setText(folderData.getName());
               // Sizes are in dip, and the image count uses 2 dip less. For example, textSize 16
               // gives a 16 dip title and a 14 dip count.
               title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)textSize);
            }

            // Get text field and set the group's nb of images
            TextView nb_images = (TextView) v.findViewById(R.id.explist_nb_images);
            
            if (nb_images != null) 
            {
            	nb_images.setText(folderData.calculateNbImages()+" images"); 
            	nb_images.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)textSize - 2);
            }
            
            // The count is green when the folder holds any images and grey when it holds none.
            if(folderData.calculateNbImages() != 0)
            {
               nb_images.setTextColor(Color.GREEN); // green
            }
            else
            {
               nb_images.setTextColor(Color.argb(0xff, 0x77, 0x77, 0x77));
            }
            
            ImageView iv = (ImageView) v.findViewById(R.id.explist_icon);
            if (iv != null) 
            {
               // A folder with no subfolders gets no icon. Otherwise the icon reflects the
               // expanded flag.
               if(folderData.calculateChildren().size() == 0)
               {
                  // set this no image
                  iv.setImageDrawable(null);
               }
               else
               {
                  if(folderData.isExpanded())
                  {
                     iv.setImageResource(R.drawable.selector_exp);
                  }
                  else
                  {
                     iv.setImageResource(R.drawable.selector_col);
                  }
                  iv.setOnClickListener(this);
               }
            }
         }
		// For example, a level 2 folder is indented 2 * 40 = 80 pixels.
		v.setPadding(folderData.getLevel() * 40, 0, 0, 0);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		// Resetting the background clears any colour left on a recycled row.
		v.setBackgroundColor(Color.TRANSPARENT);

		return v;
    }
    
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		// This local array shadows the items field, so the handlers below reach the folder list
		// through FolderListAdapter.this.items. Entries 0, 1 and 2 are add favourite, add
		// subfolder and remove folder.
		final CharSequence[] items = {mContext.getString(R.string.list_addfav),mContext.getString(R.string.list_addsubfolder),mContext.getString(R.string.list_remfolder)};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		        if(item == 0)
		        {
		           // The licence is checked when the entry is chosen, and an invalid licence ends
		           // the action silently.
		           if(!LicenseManager.checkValidity(mContext))
	                {
	                   return;
	                }
					fragment.addFavFolder(FolderListAdapter.this.items.get(position).getPath(), false);
				}
				else if(item == 1)
				{
					// The anonymous subclass receives the entered name in onOkClicked.
					PromptDialog dial = new PromptDialog(mContext, FolderListAdapter.this.items.get(position).getName()+": "+mContext.getString(R.string.folder_add), mContext.getString(R.string.folder_add_entername))
                    {
                        @Override
                        public boolean onOkClicked(String input)
                        {
                           try
                           {
                              // The input is appended as typed. Because mkdirs is used, a name
                              // containing slashes creates every missing level.
                              File newFolder = new File(FolderListAdapter.this.items.get(position).getPath()+"/"+input);
                              
                              // An existing folder only shows a message and leaves the list
                              // unchanged.
                              if (newFolder.exists())
                              {
                                 // already created
                                 Toast.makeText(mContext,R.string.folder_err_already_created,Toast.LENGTH_SHORT).show();
                              }
                              else
                              {
                                 boolean folderCreated = newFolder.mkdirs();

                                 if(folderCreated)
                                 {
                                    Toast.makeText(mContext,R.string.folder_err_add_ok,Toast.LENGTH_SHORT).show();
                                    FolderData parentData = FolderListAdapter.this.items.get(position);
                                    // For example, a parent at level 1 gives the new folder level
                                    // 2.
                                    int level = parentData.getLevel()+1;
                                    if(parentData.isExpanded())
                                    {
                                       // Inserted right after its expanded parent at the parent's
                                       // level + 1, so it shows as that folder's child, and kept
                                       // in the parent's children, so a collapse removes it.
                                       FolderData newData = new FolderData(newFolder,level,parentData);
                                       parentData.getChildren().add(newData);
                                       FolderListAdapter.this.items.add(position+1,newData);
                                    }
                                    else
                                    {
                                       // A collapsed parent is expanded, as a tap does, so the
                                       // new folder is listed once with its siblings.
                                       int x=0;
                                       for(FolderData data : parentData.refreshChildren())
                                       {
                                          FolderListAdapter.this.items.add(position+x+1, data);
                                          x++;
                                       }
                                       parentData.setExpanded(true);
                                    }
                                    // Runs only after a successful creation, once the list has
                                    // been edited.
                                    FolderListAdapter.this.notifyDataSetChanged();
                                 }
                                 else
                                 {
                                    Toast.makeText(mContext,R.string.folder_err_add_nok,Toast.LENGTH_SHORT).show();
                                 }
                              }
                           }
                           catch(Exception e)
                           {
                              Toast.makeText(mContext,R.string.folder_err_add_nok,Toast.LENGTH_SHORT).show();
                           }
                           
                           return true;
                       }
                   };
                   dial.show();
				}
				else if(item == 2)
				{
					   if(!LicenseManager.checkValidity(mContext))
	                   {
	                      return;
	                   }
					   // The folder is read from the row that was long-pressed, at the moment this
					   // entry is chosen.
					   final File fold = new File(FolderListAdapter.this.items.get(position).getPath());

					   // testHasFiles counts files and subfolders alike when choosing the message.
					   String message = testHasFiles(fold) 
					                    ? 
                                  mContext.getString(R.string.title_remfolder_subs)
					                    :
                                  mContext.getString(R.string.title_remfolder_nosubs);
                  
				      AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					   
					   alert.setTitle(FolderListAdapter.this.items.get(position).getName()+": "+mContext.getString(R.string.folder_rem));
					   alert.setMessage(message);
					   alert.setCancelable(true);
					   alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
					   {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
								   // position was captured when the menu opened and is read again
								   // when the deletion is confirmed.
								   FolderData folderData = FolderListAdapter.this.items.get(position); 
								   File file = new File(folderData.getPath());
								   
								   if(folderData.calculateChildren().size() != 0)
								   {
								      if(folderData.isExpanded())
								      {
								         // get sub folders, change their isExpanded state and remove (recursively) their own children from the folder list...
								         for(FolderData fData : folderData.calculateChildren())
								         {
								            // items.remove(Object) matches by equals, so these
								            // rows are found only if the children equal the
								            // entries inserted when the folder was expanded.
								            fData.removeChildrenFromList(FolderListAdapter.this.items);
								            fData.setExpanded(false);
								            FolderListAdapter.this.items.remove(fData);
								         }
								         folderData.setExpanded(false);
								      }
								   }
								   // Descendants all follow position, so removing them first
								   // leaves this index pointing at the folder itself.
								   FolderListAdapter.this.items.remove(position);
								   // The folder is deleted from disk only after its rows have left
								   // the list.
								   recFileDelete(file);
								   
								   notifyDataSetChanged();
								}
								catch(Exception e)
								{
				                   // Any exception during list editing or deletion ends in the
				                   // same failure message.
				                   Toast.makeText(mContext,R.string.folder_err_rem_nok,Toast.LENGTH_SHORT).show();
				                }										
							}
						});
					   alert.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() 
					   {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});
					   AlertDialog confirmDialog = alert.create();
					   confirmDialog.show();
				}
		    }
		});
		AlertDialog folderMenu = builder.create();

		folderMenu.show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}
	
	private boolean testHasFiles(File fold)
	{
		// A plain file or missing path counts as having no contents.
		if(!fold.isDirectory())
		{
			return false;
		}
		
		return (fold.listFiles().length != 0);
	}
	
	private void recFileDelete(File fold)
	{
		// Deletion is depth-first because File.delete removes a directory only when it is empty.
		File[] fileInFolder = fold.listFiles();
		for(File f : fileInFolder)
		{
			if(f.isDirectory())
			{
				recFileDelete(f);
			}
			else
			{
				f.delete();
			}
		}
		// The folder itself is deleted last, once its contents are gone.
		fold.delete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Log.d("app","onItemClick");

         // position is the flat list index, so it also sets where subfolders are inserted.
         FolderData fData = items.get(position);
         
         // A folder without subfolders is only shown; its expanded flag is left untouched.
         if(fData.calculateChildren().size() != 0)
         {
            if(fData.isExpanded())
            {
               // get sub folders, change their isExpanded state and remove (recursively) their own children from the folder list...
               for(FolderData data : fData.calculateChildren())
               {
                  // Each child is collapsed and stripped of its own descendants, so a later expand
                  // reinserts only direct children.
                  data.removeChildrenFromList(items);
                  data.setExpanded(false);
                  items.remove(data);
               }
               fData.setExpanded(false);
               notifyDataSetChanged();
            }
            else
            {
               // insert the sub folders right after this folder in the list
               int x=0;
               
               // Children go in at position+1, position+2 and so on in order. For example, a
               // folder at 3 with children A and B puts A at 4 and B at 5.
               for(FolderData data : fData.refreshChildren())
               {
                  items.add(position+x+1, data);
                  x++;
               }
               fData.setExpanded(true);
               notifyDataSetChanged();
            }
         }
         try
         {
            // 'imagemanagerfragment" display this folder using display mode parms...
            fragment.showMozaik(fData.getFile());
         }
         catch(Exception e)
         {}
      }

    public void setFoldersList(ArrayList<FolderData> data)
    {
        // The caller's list is sorted in place. Expanded flags are not reset, so the list should
        // not already hold descendant rows.
        this.items = data;
        Collections.sort(this.items);
        for(FolderData foldData : this.items)
        {
            foldData.calculateChildren();
        }
        notifyDataSetChanged();
    }
    
    /**
     * this will open this folder 
     *
     * 
     * @return index of the selected Folder
     */
    public int openFolder(File file)
    {
       int selected = 0;
       
       // A leading slash yields an empty first element, which is skipped. For example, "/a/b"
       // checks "/a" and then "/a/b".
       String[] splitPath = file.getPath().split("/");
       String currPath = "";

       FolderData currFold = null;
       
       for(String split : splitPath)
       {
          if(!split.equals(""))
          {
             currPath += "/"+split;
             // The search starts at the last match because a subfolder always follows its parent,
             // so each match moves selected forward.
             for(int x=selected ; x<items.size() ; x++)
             {
                FolderData data = items.get(x);
                if(data.getPath().equals(currPath))
                {
                   currFold = data;
                   selected = x;
                   break;
                }
             }
             // If a prefix is not found, currFold still holds the previous match, which is already
             // expanded, so nothing is inserted.
             if(currFold != null)
             {
                // Folders that are already expanded are left alone, so repeating openFolder does
                // not duplicate rows.
                if(!currFold.isExpanded())
                {
                   int x=0;
                   for(FolderData data : currFold.refreshChildren())
                   {
                      items.add(selected+x+1, data);
                      x++;
                   }
                   currFold.setExpanded(true);
                }
             }
          }
       }
       notifyDataSetChanged();
       
       // Returns 0 when no prefix matched.
       return selected;
    }

    @Override
    public void onClick(View view)
    {
       
    }
}
