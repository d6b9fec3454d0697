package com.calvifen.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.calvifen.FileMozaikFragment.R;

/**
 * Shows a rating filter dialog as soon as it is constructed. It handles clicks for the plus,
 * minus, inf, equals and sup buttons of ratings 1 to 4, and for all of them except sup on rating
 * 5. onClick maps the clicked view id to an Action and a rating, passes them to the
 * ByRatingSelectorListener given at construction, then dismisses the dialog. Any other id leaves
 * the dialog open.
 */
public class ByRatingSelector implements View.OnClickListener{

    /**
     * Its own type, separate from ByLabelSelector.Action, and sent with a rating from 1 to 5; what
     * each kind means is up to the listener.
     */
    public static enum Action{Plus, Minus, Inf, Equals, Sup};

    /**
     * Used only to build the dialog.
     */
    Context mContext = null;
    /**
     * Cleared after the first click that onClick recognises.
     */
    Dialog dialog = null;
    /**
     * Called with no null check, so it must be non-null.
     */
    ByRatingSelectorListener listener = null;

    public ByRatingSelector(Context context, ByRatingSelectorListener listener){
        mContext = context;
        this.listener = listener;
        // init a modal dialog to select filters
        dialog = new Dialog(mContext);
        // Every id wired below must exist in this layout, or findViewById returns null and
        // setOnClickListener throws.
        dialog.setContentView(R.layout.rating_selector);
        // Sizes the window to its content after the content view is set.
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.menu_selectbyrating);
        dialog.show();

        // listeners for the rating buttons
        dialog.findViewById(R.id.imageView_plus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_5).setOnClickListener(this);

        // Ratings 4 down to 1 each add a sup button to the four that rating 5 has.
        dialog.findViewById(R.id.imageView_plus_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_4).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_sup_4).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_3).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_sup_3).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_2).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_sup_2).setOnClickListener(this);

        dialog.findViewById(R.id.imageView_plus_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_1).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_sup_1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The id alone tells the buttons apart: tapping imageView_inf_2 calls
        // onActionReceived(Inf, 2) and then closes the dialog, while an id outside the chain
        // returns before the dismiss.
        int myId = v.getId();

        // map the clicked button to its action and rating value
        if(myId == R.id.imageView_plus_5){ listener.onActionReceived(Action.Plus, 5); } else
        if(myId == R.id.imageView_minus_5){ listener.onActionReceived(Action.Minus, 5); } else
        if(myId == R.id.imageView_inf_5){ listener.onActionReceived(Action.Inf, 5); } else
        if(myId == R.id.imageView_equals_5){ listener.onActionReceived(Action.Equals, 5); } else
        if(myId == R.id.imageView_sup_5){ listener.onActionReceived(Action.Sup, 5); } else
        if(myId == R.id.imageView_plus_4){ listener.onActionReceived(Action.Plus, 4); } else
        if(myId == R.id.imageView_minus_4){ listener.onActionReceived(Action.Minus, 4); } else
        if(myId == R.id.imageView_inf_4){ listener.onActionReceived(Action.Inf, 4); } else
        if(myId == R.id.imageView_equals_4){ listener.onActionReceived(Action.Equals, 4); } else
        if(myId == R.id.imageView_sup_4){ listener.onActionReceived(Action.Sup, 4); } else
        if(myId == R.id.imageView_plus_3){ listener.onActionReceived(Action.Plus, 3); } else
        if(myId == R.id.imageView_minus_3){ listener.onActionReceived(Action.Minus, 3); } else
        if(myId == R.id.imageView_inf_3){ listener.onActionReceived(Action.Inf, 3); } else
        if(myId == R.id.imageView_equals_3){ listener.onActionReceived(Action.Equals, 3); } else
        if(myId == R.id.imageView_sup_3){ listener.onActionReceived(Action.Sup, 3); } else
        if(myId == R.id.imageView_plus_2){ listener.onActionReceived(Action.Plus, 2); } else
        if(myId == R.id.imageView_minus_2){ listener.onActionReceived(Action.Minus, 2); } else
        if(myId == R.id.imageView_inf_2){ listener.onActionReceived(Action.Inf, 2); } else
        if(myId == R.id.imageView_equals_2){ listener.onActionReceived(Action.Equals, 2); } else
        if(myId == R.id.imageView_sup_2){ listener.onActionReceived(Action.Sup, 2); } else
        if(myId == R.id.imageView_plus_1){ listener.onActionReceived(Action.Plus, 1); } else
        if(myId == R.id.imageView_minus_1){ listener.onActionReceived(Action.Minus, 1); } else
        if(myId == R.id.imageView_inf_1){ listener.onActionReceived(Action.Inf, 1); } else
        if(myId == R.id.imageView_equals_1){ listener.onActionReceived(Action.Equals, 1); } else
        if(myId == R.id.imageView_sup_1){ listener.onActionReceived(Action.Sup, 1); } else
        { return; }

        // The dismiss comes after the callback, so the dialog is still showing while the listener
        // runs.
        dialog.dismiss();
        // Drops the reference to the closed dialog.
        dialog = null;
    }
}
