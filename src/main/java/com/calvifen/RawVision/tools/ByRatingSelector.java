/*
 * Dialog for choosing a rating from 1 to 5 together with an action; it reports the pair to a
 * listener and then closes. The constructor builds and shows the dialog and registers itself on
 * the action images: four for rating 5 and five each for ratings 1 to 4. onClick maps the clicked
 * view id to an action and a rating, calls the listener once and dismisses. Other views are
 * ignored and the dialog stays up.
 */
package com.calvifen.RawVision.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.calvifen.RawVision.R;

public class ByRatingSelector implements View.OnClickListener {
    Context mContext = null;
    /**
     * Shown from the constructor; onClick sets it to null after the first recognised click.
     */
    Dialog dialog = null;
    /**
     * Gets exactly one callback per recognised click, before the dialog is dismissed.
     */
    ByRatingSelectorListener listener = null;

    public ByRatingSelector(Context context, ByRatingSelectorListener listener) {
        mContext = context;
        this.listener = listener;

        dialog = new Dialog(mContext);

        dialog.setContentView(R.layout.rating_selector);
        // Wrap-content sizing after the layout is set keeps the window fitted to the rating grid.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.menu_selectbyrating);

        // Visible right away; callers only construct the object and then wait for the callback.
        dialog.show();

        // Each registration ties an image to this object's onClick, where the image's id decides
        // the action and the rating.
        dialog.findViewById(R.id.imageView_plus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_inf_5).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_5).setOnClickListener(this);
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

    public void onClick(View v) {
        // Case labels are view ids; for example, a click on imageView_inf_2 calls
        // onActionReceived(Inf, 2) and then leaves the switch to reach the dismiss below.
        switch (v.getId()) {

            case R.id.imageView_plus_5:
                listener.onActionReceived(Action.Plus, 5);
                break;
            case R.id.imageView_minus_5:
                listener.onActionReceived(Action.Minus, 5);
                break;
            case R.id.imageView_inf_5:
                listener.onActionReceived(Action.Inf, 5);
                break;
            case R.id.imageView_equals_5:
                listener.onActionReceived(Action.Equals, 5);
                break;
            case R.id.imageView_sup_5:
                listener.onActionReceived(Action.Sup, 5);
                break;
            case R.id.imageView_plus_4:
                listener.onActionReceived(Action.Plus, 4);
                break;
            case R.id.imageView_minus_4:
                listener.onActionReceived(Action.Minus, 4);
                break;
            case R.id.imageView_inf_4:
                listener.onActionReceived(Action.Inf, 4);
                break;
            case R.id.imageView_equals_4:
                listener.onActionReceived(Action.Equals, 4);
                break;
            case R.id.imageView_sup_4:
                listener.onActionReceived(Action.Sup, 4);
                break;
            case R.id.imageView_plus_3:
                listener.onActionReceived(Action.Plus, 3);
                break;
            case R.id.imageView_minus_3:
                listener.onActionReceived(Action.Minus, 3);
                break;
            case R.id.imageView_inf_3:
                listener.onActionReceived(Action.Inf, 3);
                break;
            case R.id.imageView_equals_3:
                listener.onActionReceived(Action.Equals, 3);
                break;
            case R.id.imageView_sup_3:
                listener.onActionReceived(Action.Sup, 3);
                break;
            case R.id.imageView_plus_2:
                listener.onActionReceived(Action.Plus, 2);
                break;
            case R.id.imageView_minus_2:
                listener.onActionReceived(Action.Minus, 2);
                break;
            case R.id.imageView_inf_2:
                listener.onActionReceived(Action.Inf, 2);
                break;
            case R.id.imageView_equals_2:
                listener.onActionReceived(Action.Equals, 2);
                break;
            case R.id.imageView_sup_2:
                listener.onActionReceived(Action.Sup, 2);
                break;
            case R.id.imageView_plus_1:
                listener.onActionReceived(Action.Plus, 1);
                break;
            case R.id.imageView_minus_1:
                listener.onActionReceived(Action.Minus, 1);
                break;
            case R.id.imageView_inf_1:
                listener.onActionReceived(Action.Inf, 1);
                break;
            case R.id.imageView_equals_1:
                listener.onActionReceived(Action.Equals, 1);
                break;
            case R.id.imageView_sup_1:
                listener.onActionReceived(Action.Sup, 1);
                break;
            default:
                // Any other view id ends here without notifying the listener or closing the
                // dialog.
                return;
        }

        // Runs only after a matched case; dismissing and dropping the reference ends this selector
        // after one choice.
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Five operations paired with a rating; how Inf and Sup, like the other values, are applied is
     * up to the listener.
     */
    public enum Action {
        Plus, Minus, Inf, Equals, Sup
    }

}
