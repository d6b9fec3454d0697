package com.calvifen.FolderManagerFragment.ExpandableList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import com.calvifen.FolderManagerFragment.FolderManagerFragment;
import com.calvifen.FolderManagerFragment.R;
import com.calvifen.tools.FolderData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Expandable List Adapter, it's recursive: the child row of a folder is an expandable list of its subfolders.
 */

public class FolderExpandableListAdapter
extends BaseExpandableListAdapter
implements
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener,
ExpandableListView.OnGroupClickListener,
ExpandableListView.OnChildClickListener
{
	/** helper for children level */
	static final int PADDING_EXP_ITEM =20;
	/** helper for initial level */
	static final int PADDING_INIT_ITEM=10;
	/** An empty int array for the ExpandableListView state sets, do not modify */
	private static final int[] EMPTY_STATE_SET = {};
	/** ExpandableListView group "expanded" state set, do not modify */
	private static final int[] GROUP_EXPANDED_STATE_SET =
			{ android.R.attr.state_expanded };
	/** ExpandableListView state sets */
	private static final int[][] GROUP_STATE_SETS = {
		EMPTY_STATE_SET, // 0
		GROUP_EXPANDED_STATE_SET // 1
	};
	/**
	 * Static, so a single highlighted row is shared by the adapters at every nesting level.
	 */
	private static View selectedView=null;

	/**
	 * One cached nested list per group, indexed by group position; setFoldersList reallocates it.
	 */
	private ExpandableListView[] children;
	
	//height of the last created child list
	public int viewHeight=0;

    /** The folders data*/
	ArrayList<FolderData> groups = new ArrayList<FolderData>();


	/** The linked fragment object*/
	public FolderManagerFragment fragment = null;


	Context mContext = null;
	/**
	 * @param c the hosting activity
	 */
	public FolderExpandableListAdapter(Context c,FolderManagerFragment folderManagerFragment) {
		super();
		mContext = c;
		fragment = folderManagerFragment;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// All subfolders live in one nested list row, so the count is 0 or 1; five subfolders
		// gives 1.
		int nb=groups.get(groupPosition).calculateChildren().size();
		return nb>0?1:0;
	}
	


	public View getGenericView() {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 45);
		LayoutInflater li = ((FragmentActivity)mContext).getLayoutInflater();
		View view = li.inflate(R.layout.group_row, null);
		view.setLayoutParams(lp);
		return view;
	}

	private int calculateLayoutHeight(FolderData folder){
		float scale = 1;
		// Height is visible lines times 45; for example 3 lines gives 135 px.
		return (int)(folder.getLinesNbForView()*45*scale);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ExpandableListView view;
		final FolderData group=(FolderData)getGroup(groupPosition);
		// Each nested list is built once and reused, so its expand state survives rebinding;
		// convertView is not used.
		if (children[groupPosition]==null){
			view = new ExpandableListView(mContext);
			view.setGroupIndicator(null);
			viewHeight=calculateLayoutHeight(group);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, viewHeight);
			view.setLayoutParams(lp);
			final ExpandableListView childList=view;
			view.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse (int groupPosition){

					Log.d("app","collapsing group");

					// groupPosition here indexes the nested list, which is this group's children.
					FolderData child=(FolderData)group.getChildren().get(groupPosition);
					child.setExpanded(false);
					// Children are recalculated before the heights below are measured.
					child.calculateChildren();

					// Layout params definition for this group list: wrap_content, adapted height
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, calculateLayoutHeight(group));
					childList.setLayoutParams(lp);

					// go up the parent expandable lists to set the correct subexpandablelist height
					ExpandableListView parent = (ExpandableListView)childList.getParent();
					//calculate the correct layout height
					try{
						// Climbs only through ExpandableListView ancestors and stops at the first
						// ancestor of another type, or at the top list, whose folders have no
						// parent. Each ancestor list takes the height of the folder one level up.
						FolderData up=group.getParent();
						while (parent!=null && parent instanceof ExpandableListView && up!=null){
							AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, calculateLayoutHeight(up));
							parent.setLayoutParams(lp1);
							up=up.getParent();
							parent = parent.getParent() instanceof ExpandableListView ? (ExpandableListView)parent.getParent() : null;
						}
					}catch (Exception e){e.printStackTrace();}
				}
			});
			view.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand (int groupPosition){

					// refresh the view	
					Log.d("app","expanding group");

					FolderData child=(FolderData)group.getChildren().get(groupPosition);
					child.setExpanded(true);
					child.calculateChildren();

					// Layout params definition for this group list: wrap_content, adapted height
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, calculateLayoutHeight(group));
					childList.setLayoutParams(lp);

					// go up the parent expandable lists to set the correct subexpandablelist height
					ExpandableListView parent = (ExpandableListView)childList.getParent();
					//calculate the correct layout height
					try{
						FolderData up=group.getParent();
						while (parent!=null && parent instanceof ExpandableListView && up!=null){
							AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, calculateLayoutHeight(up));
							parent.setLayoutParams(lp1);
							up=up.getParent();
							parent = parent.getParent() instanceof ExpandableListView ? (ExpandableListView)parent.getParent() : null;
						}
					}catch (Exception e){e.printStackTrace();}	
				}
			});
			// Every level gets its own adapter sharing the same fragment, so clicks at any depth
			// reach it.
			FolderExpandableListAdapter felAdapter = new FolderExpandableListAdapter(mContext,fragment);
			view.setAdapter(felAdapter);
			felAdapter.setFoldersList(group.getChildren());
			view.setOnItemClickListener(felAdapter);
			// ExpandableListView hands group taps to its group-click listener, not to the item one.
			view.setOnGroupClickListener(felAdapter);
			view.setOnItemLongClickListener(felAdapter);
			felAdapter.notifyDataSetChanged();
			Log.d("app","new child expListView: nb items= "+felAdapter.getGroupCount());
			children[groupPosition]=view;
		} else {
			view = children[groupPosition];
		}
		// Indent is (level+1)*20+20: level 0 gives 40 px and level 1 gives 60 px, deeper than the
		// group row's level*20+10.
		view.setPadding((group.getLevel()+1)*PADDING_EXP_ITEM+PADDING_EXP_ITEM, 0, 0, 0);
		return view;
	}



	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = getGenericView();
		} else{
			view = convertView;
		}
		FolderData group=(FolderData)getGroup(groupPosition);
		view.setPadding(group.getLevel()*PADDING_EXP_ITEM+PADDING_INIT_ITEM, 0, 0, 0);
		TextView title = (TextView)view.findViewById(R.id.explist_title);
		title.setText(group.toString());
		TextView nbImages = (TextView)view.findViewById(R.id.explist_nb_images);
		nbImages.setText(group.calculateNbImages()+" images");

		//calculate the correct icon
		ImageView iv = (ImageView)view.findViewById(R.id.explist_icon);
		// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned.
		if ( getChildrenCount(groupPosition) == 0 ) {
			iv.setVisibility(View.INVISIBLE);
		} else {
			iv.setVisibility(View.VISIBLE);
			int stateSetIndex = (isExpanded ? 1 : 0);
			Drawable drawable = iv.getDrawable();
			// The drawable must be a state list reacting to state_expanded; index 1 marks the
			// group expanded.
			drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	public void setFoldersList(ArrayList<FolderData> folders){
		groups=folders;
		// Sorts the caller's list in place and keeps that same reference.
		Collections.sort(groups);
		for (FolderData df:groups)
			df.calculateChildren();
		// Drops the cached nested lists; the array length must equal the group count.
		children= new ExpandableListView[folders.size()];
	}
	
	public void onNotifyLayoutHeightChanged (int height){
	
	}
	
	/*
	 ************************************************************************************
	 * Listeners and related items
	 ************************************************************************************
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("app","onItemLongClick");

		// ignore click on self 
		if (selectedView!=null && selectedView != view)
			selectedView.setBackgroundColor(Color.TRANSPARENT);
		view.setSelected(true);
		selectedView=view;
		selectedView.setBackgroundColor(Color.CYAN);	
		// Display Mozaik View
		fragment.showMozaik(groups.get(position).getFile());	
	}

	/**
	 * Item long click = open the context menu
	 */
	final CharSequence[] items = {"Add to Favourites","xxx","yyy"};
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// position counts the flat rows, child rows of expanded groups included; the group is
		// read from it.
		final int groupPosition=ExpandableListView.getPackedPositionGroup(((ExpandableListView)parent).getExpandableListPosition(position));
		// mContext must be an activity context for the dialog to show.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.actions);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Only the first entry does anything; the others close the dialog.
				if (item==0)
					fragment.addFavFolder(groups.get(groupPosition).getPath(),false);

			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view,
			int groupPosition, long id) {
		Log.d("app","onGroupClick");

		// ignore click on self 
		if (selectedView!=null && selectedView != view)
			selectedView.setBackgroundColor(Color.TRANSPARENT);
		view.setSelected(true);
		selectedView=view;
		selectedView.setBackgroundColor(Color.CYAN);	
		// Display Mozaik View
		fragment.showMozaik(groups.get(groupPosition).getFile());
		// false lets the ExpandableListView still expand or collapse the group.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Log.d("app","onChildClick");
		return false;
	}


}
