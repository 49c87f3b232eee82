/*
 * Shows a title-less dialog holding the parental-control layout, with fonts applied through
 * FontsHelper from each TextView's tag. Any DialogInterface button click dismisses it, while
 * cancel and dismiss only defer to the base class.
 */
package com.seltelor.iptw;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class FragmentDialogChildControl extends DialogFragment implements DialogInterface.OnClickListener {

    public static void showDialog(FragmentManager fm, UtilsDialogs.OnSelectListener onSelectListener) {
        FragmentDialogChildControl dialog = new FragmentDialogChildControl();
        // Added to the fragment manager under the tag dlg_cc.
        dialog.show(fm, "dlg_cc");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, which the base class does
        // later with the view returned by onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_parentalcontrol, null);
        // Fonts follow each TextView's tag code and are skipped when the Font setting is 1.
        FontsHelper.setStylesFont(rootView);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
