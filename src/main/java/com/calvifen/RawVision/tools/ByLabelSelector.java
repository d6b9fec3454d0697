/*
 * Dialog that lets the user pick one of ten labels, indexed 0 to 9, together with one of three
 * actions. The constructor builds and shows the dialog at once, fills each row's text from
 * LabelsManager and registers itself as the click handler of all thirty action images. onClick
 * maps the clicked image to an action and a label index, forwards the pair to the listener and
 * then closes the dialog. Clicks on any other view leave it open.
 */
package com.calvifen.RawVision.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvifen.RawVision.R;
import com.calvifen.xmp.LabelsManager;

public class ByLabelSelector implements View.OnClickListener {
    Context mContext = null;
    /**
     * Created and shown in the constructor; onClick dismisses it and clears this reference after a
     * recognised click.
     */
    Dialog dialog = null;
    /**
     * Receives exactly one action and label per recognised click, before the dialog closes.
     */
    ByLabelSelectorListener listener = null;
    /**
     * Row texts indexed by label number; slot i shows LabelsManager.getLabel(i) for i from 0 to 9.
     */
    private TextView[] textViews;

    public ByLabelSelector(Context context, ByLabelSelectorListener listener) {
        mContext = context;
        this.listener = listener;

        dialog = new Dialog(mContext);

        dialog.setContentView(R.layout.label_selector);
        // Sizing the window to wrap its content after setContentView keeps the dialog only as
        // large as the label grid.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.menu_selectbylabel);

        // The dialog is visible as soon as the constructor runs, so callers need no separate show
        // call; the row texts and click handlers are filled in right after.
        dialog.show();

        textViews = new TextView[10];
        textViews[0] = (TextView) dialog.findViewById(R.id.TextView_0);
        textViews[1] = (TextView) dialog.findViewById(R.id.TextView_1);
        textViews[2] = (TextView) dialog.findViewById(R.id.TextView_2);
        textViews[3] = (TextView) dialog.findViewById(R.id.TextView_3);
        textViews[4] = (TextView) dialog.findViewById(R.id.TextView_4);
        textViews[5] = (TextView) dialog.findViewById(R.id.TextView_5);
        textViews[6] = (TextView) dialog.findViewById(R.id.TextView_6);
        textViews[7] = (TextView) dialog.findViewById(R.id.TextView_7);
        textViews[8] = (TextView) dialog.findViewById(R.id.TextView_8);
        textViews[9] = (TextView) dialog.findViewById(R.id.TextView_9);

        // The loop bound matches the ten TextView slots above, and index i is also the label
        // number passed in the action callbacks.
        for (int i = 0; i < 10; i++) {
            textViews[i].setText(LabelsManager.getLabel(i));
        }

        // Each label row has a plus, a minus and an equals image; all thirty route to this
        // object's onClick, which tells them apart by view id.
        dialog.findViewById(R.id.imageView_plus_9).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_minus_9).setOnClickListener(this);
        dialog.findViewById(R.id.imageView_equals_9).setOnClickListener(this);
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

    public void onClick(View v) {
        // Each case label is a generated resource id; for example, a click on imageView_minus_3
        // calls onActionReceived(Minus, 3) and then breaks out to the dismiss below.
        switch (v.getId()) {

            case R.id.imageView_plus_9:
                listener.onActionReceived(Action.Plus, 9);
                break;
            case R.id.imageView_minus_9:
                listener.onActionReceived(Action.Minus, 9);
                break;
            case R.id.imageView_equals_9:
                listener.onActionReceived(Action.Equals, 9);
                break;
            case R.id.imageView_plus_8:
                listener.onActionReceived(Action.Plus, 8);
                break;
            case R.id.imageView_minus_8:
                listener.onActionReceived(Action.Minus, 8);
                break;
            case R.id.imageView_equals_8:
                listener.onActionReceived(Action.Equals, 8);
                break;
            case R.id.imageView_plus_7:
                listener.onActionReceived(Action.Plus, 7);
                break;
            case R.id.imageView_minus_7:
                listener.onActionReceived(Action.Minus, 7);
                break;
            case R.id.imageView_equals_7:
                listener.onActionReceived(Action.Equals, 7);
                break;
            case R.id.imageView_plus_6:
                listener.onActionReceived(Action.Plus, 6);
                break;
            case R.id.imageView_minus_6:
                listener.onActionReceived(Action.Minus, 6);
                break;
            case R.id.imageView_equals_6:
                listener.onActionReceived(Action.Equals, 6);
                break;
            case R.id.imageView_plus_5:
                listener.onActionReceived(Action.Plus, 5);
                break;
            case R.id.imageView_minus_5:
                listener.onActionReceived(Action.Minus, 5);
                break;
            case R.id.imageView_equals_5:
                listener.onActionReceived(Action.Equals, 5);
                break;
            case R.id.imageView_plus_4:
                listener.onActionReceived(Action.Plus, 4);
                break;
            case R.id.imageView_minus_4:
                listener.onActionReceived(Action.Minus, 4);
                break;
            case R.id.imageView_equals_4:
                listener.onActionReceived(Action.Equals, 4);
                break;
            case R.id.imageView_plus_3:
                listener.onActionReceived(Action.Plus, 3);
                break;
            case R.id.imageView_minus_3:
                listener.onActionReceived(Action.Minus, 3);
                break;
            case R.id.imageView_equals_3:
                listener.onActionReceived(Action.Equals, 3);
                break;
            case R.id.imageView_plus_2:
                listener.onActionReceived(Action.Plus, 2);
                break;
            case R.id.imageView_minus_2:
                listener.onActionReceived(Action.Minus, 2);
                break;
            case R.id.imageView_equals_2:
                listener.onActionReceived(Action.Equals, 2);
                break;
            case R.id.imageView_plus_1:
                listener.onActionReceived(Action.Plus, 1);
                break;
            case R.id.imageView_minus_1:
                listener.onActionReceived(Action.Minus, 1);
                break;
            case R.id.imageView_equals_1:
                listener.onActionReceived(Action.Equals, 1);
                break;
            case R.id.imageView_plus_0:
                listener.onActionReceived(Action.Plus, 0);
                break;
            case R.id.imageView_minus_0:
                listener.onActionReceived(Action.Minus, 0);
                break;
            case R.id.imageView_equals_0:
                listener.onActionReceived(Action.Equals, 0);
                break;
            default:
                // An unrecognised view returns early, so the listener is not called and the dialog
                // stays open.
                return;
        }

        // Reached only after a matched case has notified the listener; the dialog is then closed
        // and the reference dropped, so one selector handles a single choice.
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Operation to apply with the chosen label; what each value means is left to the listener.
     */
    public enum Action {
        Plus, Minus, Equals
    }

}
