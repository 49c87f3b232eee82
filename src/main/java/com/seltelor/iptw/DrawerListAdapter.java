/*
 * Turns a list of DrawerItem objects into drawer rows, inflating a separate layout for each type
 * code. Every getView call inflates a fresh view and ignores convertView, so rows of different
 * types never reuse one another's layout. Group rows are reported as disabled, so they act as
 * headers that cannot be clicked. Each row's id comes from the item's mActionID.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerListAdapter  extends ArrayAdapter<DrawerItem>{

    List<DrawerItem> drawerList;
    LayoutInflater inflater;
    Context ctx;
    
    public DrawerListAdapter(Context context, List<DrawerItem> drawerlist) {
        super(context, 0, drawerlist);
        // The context must be an Activity; any other Context fails this cast.
        inflater = ((Activity) context).getLayoutInflater();
        drawerList = drawerlist;
        ctx = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is how group
        // headers get disabled.
        return false;
    }

    public DrawerItem getDrawerItem(int position) {
        return drawerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Click handlers receive this action id; group rows leave it at its default 0 and switch
        // rows set it to 0.
        return this.getItem(position).mActionID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getDrawerItem(position).getType() != DrawerItem.TYPE_DRAWERITEM_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null if the type matches no case, and that null is then passed to
        // FontsHelper.setStylesFont and returned.
        View retval = null;
        DrawerItem dRItem = getDrawerItem(position);
        switch(dRItem.getType()){
           case DrawerItem.TYPE_DRAWERITEM_GROUP :
               retval = inflater.inflate(R.layout.draweritem_group, parent, false);
               ((TextView)retval.findViewById(R.id.title)).setText(dRItem.getTitle());
               break;
           case DrawerItem.TYPE_DRAWERITEM_MENU :
               retval = inflater.inflate(R.layout.draweritem_menu, parent, false);
               ((TextView)retval.findViewById(R.id.title)).setText(dRItem.getTitle());
               ((ImageView)retval.findViewById(R.id.icon)).setImageDrawable(
                       retval.getResources().getDrawable(dRItem.getImageResource()));

               break;
           case DrawerItem.TYPE_DRAWERITEM_MENUINFO :
               retval = inflater.inflate(R.layout.draweritem_menu_info, parent, false);
               ((TextView)retval.findViewById(R.id.title)).setText(dRItem.getTitle());
               ((TextView)retval.findViewById(R.id.info)).setText(dRItem.getInfo());
               ((ImageView)retval.findViewById(R.id.icon)).setImageDrawable(
                       retval.getResources().getDrawable(dRItem.getImageResource()));
               break;
           case DrawerItem.TYPE_DRAWERITEM_SWITCH :
                retval = inflater.inflate(R.layout.draweritem_switch, parent, false);
                SwitchCompat cswitch = (SwitchCompat)retval.findViewById(R.id.flag);
                // The checked state is read from the item's show listener on every bind, not from
                // a stored flag, so a rebuilt row shows the state current at that moment.
                cswitch.setChecked(dRItem.mOnCheckedShowListener.onShow());
                // The listener is attached after setChecked, so building the row does not fire it.
                cswitch.setOnCheckedChangeListener(dRItem.mOnCheckedListener);
                cswitch.setText(dRItem.getTitle());
                ((ImageView)retval.findViewById(R.id.icon)).setImageDrawable(
                        retval.getResources().getDrawable(dRItem.getImageResource()));
               break;
        }
        // Fonts are applied last, after the text of the chosen layout has been filled in.
        FontsHelper.setStylesFont(retval);
        return retval;
    }
}
