/*
 * Array adapter for string lists whose closed and dropdown views come from two chosen layouts.
 * Both overrides go through getCustomView, which inflates the given layout, writes the item text
 * into android.R.id.text1 and applies the app fonts.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FontedArrayAdapter extends ArrayAdapter<String> {

    /**
     * Layouts used by getView and getDropDownView; R.layout.spinner_toolbar given to the parent
     * constructor is not used by these overrides.
     */
    int mBaseLayour, mDropdownLayout;
    Activity activity;

    public FontedArrayAdapter(Activity ctx, int baseLayout, int dropdownLayout, ArrayList<String> items) {
        super(ctx, R.layout.spinner_toolbar, items);

        mBaseLayour = baseLayout;
        mDropdownLayout = dropdownLayout;
        activity = ctx;
    }

    public FontedArrayAdapter(Activity ctx, int baseLayout, int dropdownLayout, String[] items) {
        super(ctx, R.layout.spinner_toolbar, items);

        mBaseLayour = baseLayout;
        mDropdownLayout = dropdownLayout;
        activity = ctx;
    }

    /**
     * A fresh view is inflated on every call and convertView is not reused; the layout must
     * contain a TextView with id android.R.id.text1.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent, int layout) {

        View mySpinner = activity.getLayoutInflater().inflate(layout, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(android.R.id.text1);
        main_text.setText(getItem(position));
        FontsHelper.setStylesFont(mySpinner);

        return mySpinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, mDropdownLayout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, mBaseLayour);
    }
}
