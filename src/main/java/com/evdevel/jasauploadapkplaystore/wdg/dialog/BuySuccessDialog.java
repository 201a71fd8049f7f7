/*
 * Shows the add-to-cart confirmation as an AlertDialog hosted in a DialogFragment. The caller sets
 * the two View listeners before the dialog is shown, and a single DialogInterface listener routes
 * both buttons to them.
 */
package com.evdevel.jasauploadapkplaystore.wdg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evdevel.jasauploadapkplaystore.R;

/**
 * Tells that the product went into the cart, with a button to go back and one to open the cart.
 * Each button closes the dialog, then runs the listener given for it.
 */
public class BuySuccessDialog extends DialogFragment {
    private View.OnClickListener onBackListener;
    private View.OnClickListener onViewCartListener;

    public void setListeners(View.OnClickListener onBack, View.OnClickListener onViewCart) {
        this.onBackListener = onBack;
        this.onViewCartListener = onViewCart;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button maps to the cart listener, and any other button id maps to
                // the back listener; the negative button is the only other one the builder sets.
                View.OnClickListener target = which == DialogInterface.BUTTON_POSITIVE ? onViewCartListener : onBackListener;
                // The tapped button is looked up here and handed to the View listener as its view.
                View button = ((AlertDialog) dialog).getButton(which);
                dialog.dismiss();
                // A listener that was never set stays null, so that button only closes the dialog.
                if (target != null) {
                    target.onClick(button);
                }
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.buy_success_message)
                .setNegativeButton(R.string.buy_success_back, listener)
                .setPositiveButton(R.string.buy_success_view_cart, listener)
                .create();
    }
}
