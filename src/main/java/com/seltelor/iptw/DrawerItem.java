/*
 * Holds one navigation drawer row: a type code picked by which constructor is used, plus title,
 * icon resource, action codes, optional info text and, for switch rows, two listeners.
 * DrawerListAdapter reads the type to choose a layout, uses mActionID as the row id and calls the
 * show listener to get the switch state.
 */
package com.seltelor.iptw;

import android.widget.CompoundButton;

public class DrawerItem {
    
    /**
     * Type codes returned by getType; each constructor sets one of them, and the adapter switches
     * on them to choose a layout.
     */
    public static final int TYPE_DRAWERITEM_GROUP   = 1;
    public static final int TYPE_DRAWERITEM_MENU    = 2;
    public static final int TYPE_DRAWERITEM_MENUINFO= 3;
    public static final int TYPE_DRAWERITEM_SWITCH  = 4;

    String mTitle;
    int mTypeItem,mActionMode,mActionID,mImageRes;
    String mInfo;
    boolean mSwitch;
    CompoundButton.OnCheckedChangeListener mOnCheckedListener;
    OnCheckedShowListener mOnCheckedShowListener;
    
    public DrawerItem(String title){//группа
        mTypeItem = TYPE_DRAWERITEM_GROUP;
        mTitle = title;
        mImageRes = 0;
    }
    public DrawerItem(int actionMode,int actionId,String title,int imageRes){
        mTypeItem = TYPE_DRAWERITEM_MENU;
        mTitle = title;
        mImageRes = imageRes;
        mActionMode = actionMode;
        mActionID = actionId;
    }
    public DrawerItem(int actionMode,int actionId,String title,String info,int imageRes){
        // An empty info string gives a plain menu row and leaves mInfo null; e.g. info "" gives
        // TYPE_DRAWERITEM_MENU, info "3" gives TYPE_DRAWERITEM_MENUINFO.
        if(!info.equals("")) {
            mTypeItem = TYPE_DRAWERITEM_MENUINFO;
            mInfo = info;
        }
        else  mTypeItem = TYPE_DRAWERITEM_MENU;
        mTitle = title;
        mImageRes = imageRes;
        mActionMode = actionMode;
        mActionID = actionId;
    }
    public DrawerItem(int actionId,String title,int imageRes,boolean isChecked,CompoundButton.OnCheckedChangeListener checkedListener, OnCheckedShowListener checkedShowListener){
        mTypeItem = TYPE_DRAWERITEM_SWITCH;
        mTitle = title;
        mImageRes = imageRes;
        // Switch rows keep their action id in mActionMode and set mActionID to 0, so the adapter's
        // getItemId reports 0 for every switch row.
        mActionMode = actionId;
        mActionID = 0;
        mOnCheckedListener = checkedListener;
        mOnCheckedShowListener = checkedShowListener;
    }

    public int getType(){
        return this.mTypeItem;
    }    
    public int getImageResource(){
        return mImageRes;
    }    
    public String getTitle(){
        return mTitle;
    }    
    public String getInfo(){
        return mInfo;
    }
    /**
     * Called each time a switch row is built to decide whether the switch shows as checked.
     */
    public interface OnCheckedShowListener {public boolean onShow();}
}
