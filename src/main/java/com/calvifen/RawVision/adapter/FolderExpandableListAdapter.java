/*
 * Builds a folder tree out of nested ExpandableListViews. Each group row is one folder, and its
 * single child row is a whole new ExpandableListView with its own instance of this adapter listing
 * that folder's subfolders. The nested list for a group is built once and cached in children,
 * which setFoldersList sizes to the group count, so setFoldersList must run before any child view
 * is requested. Each nested list's height is its folder's line count times 45 pixels, and
 * expanding or collapsing an inner group resizes every enclosing list in turn. Taps highlight the
 * row in cyan through a static selectedView and ask the fragment to show that folder.
 */
package com.calvifen.RawVision.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.RawVision.fragment.FolderManagerFragment;
import com.calvifen.tools.FolderData;

import java.util.ArrayList;
import java.util.Collections;

public class FolderExpandableListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,ExpandableListView.OnGroupClickListener,ExpandableListView.OnChildClickListener
{
    /**
     * One cached nested list per group index, created lazily in getChildView; each setFoldersList
     * call replaces the array with an empty one.
     */
    private		ExpandableListView[]		children;
    /**
     * Indent step per level. Group rows use level * PADDING_EXP_ITEM + PADDING_INIT_ITEM.
     */
    static final int						PADDING_EXP_ITEM = 20;
    static final int						PADDING_INIT_ITEM = 10;

	/**
	 * Height in pixels of the most recently built nested list; written only in getChildView.
	 */
	public 		int							viewHeight = 0;

/*	State sets used for the group icon depending on the state of items (expanded / collapsed)
*/

    private static final	int[]	EMPTY_STATE_SET					= {};
    private static final int[]	GROUP_EXPANDED_STATE_SET		= {android.R.attr.state_expanded};
    /**
     * Index 0 is the collapsed state and index 1 the expanded state, chosen by isExpanded in
     * getGroupView.
     */
    private static final int[][]GROUP_STATE_SETS				= {EMPTY_STATE_SET,GROUP_EXPANDED_STATE_SET};
    /**
     * Static, so the whole tree shares a single highlighted row across every nested adapter, and
     * at most one row is cyan at a time.
     */
    private static 		 View	selectedView;

    /**
     * Replaced by reference in setFoldersList and sorted in place there, so the caller's list is
     * reordered as well.
     */
    ArrayList<FolderData>		groups = new ArrayList<FolderData>();

    public FolderManagerFragment fragment;
    
    Context						mContext=null;
    /**
     * Only index 0 does anything in onItemLongClick; choosing the other entries closes the menu
     * without acting.
     */
    final CharSequence[] 		items = {"Add to Favourites","xxx","yyy"};
    
    public FolderExpandableListAdapter(Context mContext,FolderManagerFragment frag) 
    {
        this.mContext=mContext;
        fragment=frag;
    }
    
	
   
   @Override
   public Object getChild(int groupPosition, int childPosition) 
   {
       // Indexes the folder's children directly. getChildView builds its nested list from the same
       // children rather than calling this.
       return this.groups.get(groupPosition).getChildren().get(childPosition);
   }


   @Override
   public int getChildrenCount(int groupPosition) 
   {
       // Always 0 or 1, because the one child row holds the whole nested list of subfolders.
       // calculateChildren is rerun on every call.
       return ( this.groups.get(groupPosition).calculateChildren().size() > 0 ) ? 1 : 0;
   }

   public View getGenericView() 
   {
      // Layout parameters for the group row
      AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, 45);

      // The cast requires the context to be a FragmentActivity; any other Context throws
      // ClassCastException here.
      LayoutInflater infalInflater = ((FragmentActivity) this.mContext).getLayoutInflater();
      View view = infalInflater.inflate(R.layout.group_row,null);

      view.setLayoutParams(lp);
      return view;
   }
   
   private int calculateLayoutHeight(FolderData data)
   {
       // For example, a folder needing 3 lines gives 3 * 45 = 135 pixels; the float product is
       // truncated to int.
       return (int) (data.getLinesNbForView()*45*1.0f);
   }
   
// Return a child view. You can load your custom layout here.
   @Override
   public View getChildView(final int groupPosition, final int childPosition, 
                 boolean isLastChild, View convertView, ViewGroup parent) 
   {
	   // Kept final so the expand and collapse listeners below can read the folder this nested
	   // list shows.
	   final FolderData group = (FolderData) getGroup(groupPosition);
       
       final ExpandableListView childList;
       
       // Throws if setFoldersList has not created the children array yet.
       if (children[groupPosition] == null) 
       {

           childList = new ExpandableListView(mContext);
           
           // remove the default group indicator from expandable list
           childList.setGroupIndicator(null);
           
           // Overwritten for each newly built nested list, so it holds the last one built.
           viewHeight = calculateLayoutHeight(group);
           ExpandableListView.LayoutParams lp = new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.WRAP_CONTENT,viewHeight);

           childList.setLayoutParams(lp);
           
           childList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
           {   
               @Override
               public void onGroupCollapse(int groupPosition) 
               {         
                  Log.d("app","collapsing group");

                  // The inner adapter's setFoldersList sorted this same children list in place, so
                  // the inner group position indexes it directly.
                  FolderData data = group.getChildren().get(groupPosition);
                  data.setExpanded(false);
                  // Children are recomputed after the expanded flag changes and before the new
                  // height is read from the folder.
                  data.calculateChildren();

                  // The nested list is sized from group, the folder whose subfolders it lists, not
                  // from the inner folder that changed.
                  ExpandableListView.LayoutParams lp = new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.WRAP_CONTENT,calculateLayoutHeight(group));

                  childList.setLayoutParams(lp);

                  // This cast sits outside the try, so the nested list must be held directly by an
                  // ExpandableListView.
                  ExpandableListView p = (ExpandableListView)childList.getParent();
                  FolderData folder = group.getParent();
                  
                  try
                  {
                     // Resizes each enclosing nested list to the height of its own folder, so the
                     // outer rows follow this one's new height. Stops at the first parent that is
                     // not an ExpandableListView. Any exception is only printed.
                     while( (p != null) && (p instanceof ExpandableListView))
                     {
                        p.setLayoutParams(new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.WRAP_CONTENT,calculateLayoutHeight(folder)));
                        // move up to the enclosing list, if any, and to its folder
                        folder = folder.getParent();
                        p = (p.getParent() instanceof ExpandableListView) ? (ExpandableListView) p.getParent() : null;
                     }
                  }
                  catch(Exception e)
                  {
                     e.printStackTrace();
                  }
               }
           });


           // Does the same as the collapse listener, with the inner folder marked expanded
           // instead.
           childList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() 
           {
               @Override
               public void onGroupExpand(int groupPosition) 
               {
                  Log.d("app","expanding group");
                  
                  FolderData data = group.getChildren().get(groupPosition);
                  data.setExpanded(true);
                  data.calculateChildren();

                  ExpandableListView.LayoutParams lp = new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.WRAP_CONTENT,calculateLayoutHeight(group));

                  childList.setLayoutParams(lp);
                  
                  ExpandableListView p = (ExpandableListView)childList.getParent();
                  FolderData folder = group.getParent();
                  
                  try
                  {
                	  while( (p != null) && (p instanceof ExpandableListView))
                      {
                       p.setLayoutParams(new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.WRAP_CONTENT,calculateLayoutHeight(folder)));
                       // move up to the enclosing list, if any, and to its folder
                       folder = folder.getParent();
                       p = (p.getParent() instanceof ExpandableListView) ? (ExpandableListView) p.getParent() : null;
                      }
                  }
                  catch(Exception e)
                  {
                	  e.printStackTrace();
                  }
               }
           });

           // instancier un ExpandableListAdapter rec
           FolderExpandableListAdapter adapter = new FolderExpandableListAdapter(mContext,fragment);
           // The adapter is attached first and given its data afterwards, so notifyDataSetChanged
           // below makes the list read the new groups. setFoldersList also sorts group.getChildren
           // in place.
           childList.setAdapter(adapter);
           adapter.setFoldersList(group.getChildren());
           // Only the item click and long-click listeners are attached to nested lists, and both
           // go to the new inner adapter.
           childList.setOnItemClickListener(adapter);
           childList.setOnItemLongClickListener(adapter);
           adapter.notifyDataSetChanged();
           Log.d("app", "new child expListView: nb items= "+adapter.getGroupCount());
           
           // Cached so later binds of this group reuse the same list along with its expansion
           // state.
           children[groupPosition] = childList;
       }
       else
       {
          // get the already created ExpandableListView
          childList = children[groupPosition];
       }

       // indent the child list one level deeper than its parent
       childList.setPadding((group.getLevel() + 1) * PADDING_EXP_ITEM + PADDING_EXP_ITEM, 0, 0, 0);
       // Padding is applied on every call, cached or not. For example, a level 1 group gives a
       // nested list padding of (1+1) * 20 + 20 = 60 pixels.
       return childList;
   }


   @Override
   public Object getGroup(int groupPosition) 
   {       
       return this.groups.get(groupPosition); 
   }

   @Override
   public int getGroupCount() 
   {
      return this.groups.size();
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
   {

      if (convertView == null) 
      {
           // New rows come from getGenericView; recycled rows are reused as they are.
           convertView = getGenericView();
      }
      
      FolderData groupData = (FolderData) getGroup(groupPosition);
      
      // For example, a level 2 folder is indented 2 * 20 + 10 = 50 pixels.
      convertView.setPadding((groupData.getLevel()) * PADDING_EXP_ITEM + PADDING_INIT_ITEM, 0, 0, 0);
      
      // Get text field and set the group's name
      TextView textView = (TextView) convertView.findViewById(R.id.explist_title);
      textView.setText(groupData.toString()); 
      
      // Get text field and set the group's nb of images
      TextView nbImagesView = (TextView) convertView.findViewById(R.id.explist_nb_images);
      // The image count is recomputed on every bind.
      nbImagesView.setText(groupData.calculateNbImages()+" images"); 
      
      ImageView iv = (ImageView) convertView.findViewById(R.id.explist_icon);
      if(getChildrenCount(groupPosition) == 0)
      {
    	  // set this imageview to invisible if group has no children
    	  iv.setVisibility(View.INVISIBLE);  
      }
      else
      {
         iv.setVisibility(View.VISIBLE);
         // The drawable's state_expanded flag switches the icon between the collapsed and expanded
         // images.
         iv.getDrawable().setState(GROUP_STATE_SETS[isExpanded?1:0]);
      }

      return convertView;
   }

    public void setFoldersList(ArrayList<FolderData> data)
    {
        this.groups = data;
        // FolderData must be Comparable. Sorting reorders the caller's list because groups is the
        // same object.
        Collections.sort(groups);

        for(FolderData foldData : this.groups)
        {
            foldData.calculateChildren();
        }

        // Any cached nested lists are dropped. No notifyDataSetChanged is sent here; getChildView
        // sends it after calling this.
        children = new ExpandableListView[data.size()];
    }

   @Override
   public long getChildId(int groupPosition, int childPosition) 
   {
      // Child and group ids are simply their positions.
      return childPosition;
   }
   
   @Override
   public long getGroupId(int groupPosition)
   {
      return groupPosition;
   }
   

   @Override
   public boolean hasStableIds() 
   {
      return true;
   }


   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) 
   {
      return true;
   }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Log.d("app","onItemLongClick");
	
		// The previous row is cleared only when a different view is tapped, which also covers the
		// first tap when nothing is selected.
		if(selectedView != null && selectedView != view)
		{
		   selectedView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		view.setSelected(true);
		
		selectedView = view;
		
		selectedView.setBackgroundColor(Color.CYAN);

	    // Asks the fragment to show the tapped folder's images.
	    fragment.showMozaik(groups.get(position).getFile());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		
		
		// The menu entries come from the items field declared above.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		        if(item == 0) 
		        {
		           // add this folder to Fav folder: the list's flat position is turned into its group
		           fragment.addFavFolder(groups.get(ExpandableListView.getPackedPositionGroup(((ExpandableListView)parent).getExpandableListPosition(position))).getPath(), false);
		        }
		    }
		});
		AlertDialog favMenu = builder.create();

		favMenu.show();

	
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}
	
   public void onNotifyLayoutHeightChanged(int height)
   {
   }   



	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, int position, long id) 
	{
		Log.d("app","onGroupClick");
		
		if(selectedView != null && (selectedView != view))
		{
		   selectedView.setBackgroundColor(Color.TRANSPARENT);
		}
		view.setSelected(true);
		
		selectedView = view;
		
		selectedView.setBackgroundColor(Color.CYAN);
		
		// Here position is a group position supplied by ExpandableListView.
		fragment.showMozaik(groups.get(position).getFile());

		// Returning false lets ExpandableListView expand or collapse the group, which fires the
		// expand or collapse listeners.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		Log.d("app","onChildClick");

		// Returning false leaves the child click to default handling.
		return false;
	}
}
