/*
 * ListView adapter over a list of MenuObject entries; it inflates row_menu for each row and fills
 * in that entry's icon and name.
 */
package com.zensanor.wifirelay.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanor.wifirelay.R;

import java.util.List;

/**
 * Drawer rows: each entry's icon and name.
 */
public class MenuAdapter extends BaseAdapter {
    Context ctx;
    /**
     * The list is kept by reference, so changes made to it show up once the list view is told the
     * data changed.
     */
    List<MenuObject> menuItems;

    public MenuAdapter(Context ctx, List<MenuObject> menuItems) {
        this.ctx = ctx;
        this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public MenuObject getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows the list recycles are reused and only rebound, so every field of a row has to be
        // set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.row_menu, parent, false);
        }
        MenuObject item = menuItems.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_menu_icon)).setImageResource(item.getMenuIcon());
        ((TextView) convertView.findViewById(R.id.tv_menu_name)).setText(item.getMenuName());
        return convertView;
    }
}
