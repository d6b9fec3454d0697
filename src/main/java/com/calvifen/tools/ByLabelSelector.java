/*
 * Puts a dialog on screen as soon as it is constructed, with ten rows that show labels 0 to 9 from
 * LabelsManager, each row having plus, minus and equals buttons. This object is the click handler
 * for all thirty buttons. onClick turns the clicked view id into an Action and a label index,
 * passes them to the ByLabelSelectorListener given at construction, then dismisses the dialog. A
 * click on any other id does nothing and leaves the dialog open.
 */
package com.calvifen.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.calvifen.FileMozaikFragment.R;
import com.calvifen.xmp.LabelsManager;

public class ByLabelSelector implements View.OnClickListener{

    /**
     * The kind of action sent to the listener together with a label index from 0 to 9; what each
     * kind does is up to the listener.
     */
    public static enum Action{Plus, Minus, Equals};

    /**
     * Used only to build the dialog.
     */
    Context mContext = null;
    /**
     * Built and shown in the constructor, then dismissed and set to null after the first click
     * that onClick recognises.
     */
    Dialog dialog = null;
    /**
     * Called on every recognised click with no null check, so it must be non-null.
     */
    ByLabelSelectorListener listener = null;
    /**
     * Slot i holds the text view for label i.
     */
    private TextView[] textViews;

    /**
     * Constructing the object is enough to show the dialog; there is no separate show method.
     */
    public ByLabelSelector(Context context, ByLabelSelectorListener listener){
        mContext = context;
        this.listener = listener;
        // init a modal dialog to select filters
        dialog = new Dialog(mContext);
        // The layout must contain every id looked up below, since a missing one gives null from
        // findViewById and a NullPointerException on the next call.
        dialog.setContentView(R.layout.label_selector);
        // Sizes the window to its content, after the content view is set.
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.menu_selectbylabel);
        dialog.show();

        // Ten slots, matching rows 0 to 9 and the loop bound below.
        textViews = new TextView[10];
        textViews[0] = (TextView)dialog.findViewById(R.id.TextView_0);
        textViews[1] = (TextView)dialog.findViewById(R.id.TextView_1);
        textViews[2] = (TextView)dialog.findViewById(R.id.TextView_2);
        textViews[3] = (TextView)dialog.findViewById(R.id.TextView_3);
        textViews[4] = (TextView)dialog.findViewById(R.id.TextView_4);
        textViews[5] = (TextView)dialog.findViewById(R.id.TextView_5);
        textViews[6] = (TextView)dialog.findViewById(R.id.TextView_6);
        textViews[7] = (TextView)dialog.findViewById(R.id.TextView_7);
        textViews[8] = (TextView)dialog.findViewById(R.id.TextView_8);
        textViews[9] = (TextView)dialog.findViewById(R.id.TextView_9);

        // set labels
        for(int i=0; i < 10; ++i){
            // Row i shows LabelsManager.getLabel(i), so the index later sent to the listener names
            // the label shown on that row.
            textViews[i].setText(LabelsManager.getLabel(i));
        }

        // listeners for the plus, minus and equals buttons

        dialog.findViewById(R.id.imageView_plus_9).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_9).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_9).setOnClickListener(this);

        // Rows are wired from 9 down to 0; the order has no effect because onClick matches by id,
        // not by position.
        dialog.findViewById(R.id.imageView_plus_8).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_8).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_8).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_7).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_7).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_7).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_6).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_6).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_6).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_5).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_4).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_3).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_2).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_1).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_0).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_0).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_0).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All thirty buttons share this handler, so the view id is the only thing that tells them
        // apart.
        int myId = v.getId();
        // At most one branch matches, and the digit in the id is the value sent: tapping
        // imageView_minus_3 calls onActionReceived(Minus, 3). An id outside the chain returns
        // before the dismiss and leaves the dialog open.
        if(myId == R.id.imageView_plus_9){ listener.onActionReceived(Action.Plus, 9); } else
        if(myId == R.id.imageView_minus_9){ listener.onActionReceived(Action.Minus, 9); } else
        if(myId == R.id.imageView_equals_9){ listener.onActionReceived(Action.Equals, 9); } else
        if(myId == R.id.imageView_plus_8){ listener.onActionReceived(Action.Plus, 8); } else
        if(myId == R.id.imageView_minus_8){ listener.onActionReceived(Action.Minus, 8); } else
        if(myId == R.id.imageView_equals_8){ listener.onActionReceived(Action.Equals, 8); } else
        if(myId == R.id.imageView_plus_7){ listener.onActionReceived(Action.Plus, 7); } else
        if(myId == R.id.imageView_minus_7){ listener.onActionReceived(Action.Minus, 7); } else
        if(myId == R.id.imageView_equals_7){ listener.onActionReceived(Action.Equals, 7); } else
        if(myId == R.id.imageView_plus_6){ listener.onActionReceived(Action.Plus, 6); } else
        if(myId == R.id.imageView_minus_6){ listener.onActionReceived(Action.Minus, 6); } else
        if(myId == R.id.imageView_equals_6){ listener.onActionReceived(Action.Equals, 6); } else
        if(myId == R.id.imageView_plus_5){ listener.onActionReceived(Action.Plus, 5); } else
        if(myId == R.id.imageView_minus_5){ listener.onActionReceived(Action.Minus, 5); } else
        if(myId == R.id.imageView_equals_5){ listener.onActionReceived(Action.Equals, 5); } else
        if(myId == R.id.imageView_plus_4){ listener.onActionReceived(Action.Plus, 4); } else
        if(myId == R.id.imageView_minus_4){ listener.onActionReceived(Action.Minus, 4); } else
        if(myId == R.id.imageView_equals_4){ listener.onActionReceived(Action.Equals, 4); } else
        if(myId == R.id.imageView_plus_3){ listener.onActionReceived(Action.Plus, 3); } else
        if(myId == R.id.imageView_minus_3){ listener.onActionReceived(Action.Minus, 3); } else
        if(myId == R.id.imageView_equals_3){ listener.onActionReceived(Action.Equals, 3); } else
        if(myId == R.id.imageView_plus_2){ listener.onActionReceived(Action.Plus, 2); } else
        if(myId == R.id.imageView_minus_2){ listener.onActionReceived(Action.Minus, 2); } else
        if(myId == R.id.imageView_equals_2){ listener.onActionReceived(Action.Equals, 2); } else
        if(myId == R.id.imageView_plus_1){ listener.onActionReceived(Action.Plus, 1); } else
        if(myId == R.id.imageView_minus_1){ listener.onActionReceived(Action.Minus, 1); } else
        if(myId == R.id.imageView_equals_1){ listener.onActionReceived(Action.Equals, 1); } else
        if(myId == R.id.imageView_plus_0){ listener.onActionReceived(Action.Plus, 0); } else
        if(myId == R.id.imageView_minus_0){ listener.onActionReceived(Action.Minus, 0); } else
        if(myId == R.id.imageView_equals_0){ listener.onActionReceived(Action.Equals, 0); } else
        { return; }

        // The listener runs before the dismiss, so the dialog is still on screen during the
        // callback and stays open if the callback throws.
        dialog.dismiss();
        // Drops the reference once the dialog is closed.
        dialog = null;
    }
}
