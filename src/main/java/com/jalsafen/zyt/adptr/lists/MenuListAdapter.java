/*
 * Binds a list of MenuItem entries to rows of the simple_list_item_1 layout, one row per item,
 * each showing the item's title and its iconResId image. setMenuItems swaps the backing list, and
 * the ListView then reads getCount and getView; a null list counts as zero rows. Each row's
 * ViewHolder is stored as the view's tag and also carries the item's code.
 */
package com.jalsafen.zyt.adptr.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.core.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    private LayoutInflater inflater;

    public MenuListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list by reference, so later changes to it show on the next redraw; a null
     * list gives zero rows.
     */
    public void setMenuItems(List<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
        return menuItems != null ? menuItems.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return menuItems.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_list_item_1, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.func_title_055);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.func_next_055);
            holder.code = menuItems.get(position).code;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (menuItems != null) {
            holder.titleView.setText(menuItems.get(position).title);
            holder.arrowView.setImageResource(menuItems.get(position).iconResId);
            // Refreshed on every bind because a recycled row keeps the holder of whichever item it
            // showed before.
            holder.code = menuItems.get(position).code;
        }

        return convertView;
    }

    public class ViewHolder {

        private TextView titleView;
        private ImageView arrowView;
        public int code;

    }

}
