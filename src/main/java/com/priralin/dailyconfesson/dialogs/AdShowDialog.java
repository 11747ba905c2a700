/*
 * Shows an inflated layout as a dialog that back presses and outside touches cannot close,
 * stretched to the screen width over a transparent window, with a font from the app's assets
 * applied to its message text. onStart adjusts the window each time the dialog starts, after
 * onCreateView and onViewCreated have built and styled the content.
 */
package com.priralin.dailyconfesson.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.R;

public class AdShowDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing the window background leaves only what the inflated layout draws, so no
            // default dialog frame shows around it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // With both flags off, only code can close the dialog, for example a call to dismiss
            // on this fragment.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentview = inflater.inflate(R.layout.fragment_ads_show_loading, container);
        return parentview;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The font file is read from assets each time the view is created, and createFromAsset
        // throws if the path does not exist.
        Typeface customfonts = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Righteous_Regular.ttf");
        TextView txtAdsMessage = view.findViewById(R.id.txtAdsMessage);
        txtAdsMessage.setTypeface(customfonts);
    }
}
