/*
 * Collects Bluetooth devices found during a scan into a list without duplicates and shows each
 * one's name in a search_bt_listview_item row. addEntry is the only way in: it skips null entries
 * and any entry whose address matches one already held, then always notifies the list to redraw.
 * getEntry and getItem both return the device at a position.
 */
package com.jalsafen.zyt.adptr.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.common.device.BtDevice;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context = null;
    private List<BtDevice> devices = null;

    public SearchListAdapter(Context context) {
        this.context = context;
        this.devices = new ArrayList<BtDevice>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BtDevice getEntry(int position) {
        return devices.get(position);
    }

    /**
     * Compares against every held device, so adding is linear in the list size. An entry with a
     * null address is never matched and so is always added; adding a second device with address
     * "A" while "A" is held leaves the list unchanged.
     */
    public void addEntry(BtDevice entry) {
        boolean isExist = false;
        if (devices.isEmpty() != true) {
            int cnt = devices.size();
            for (int i = 0; i < cnt; i++) {
                BtDevice et = devices.get(i);
                if (et.address != null && entry != null && et.address.equals(entry.address)) {
                    isExist = true;
                }
            }
        }
        if (isExist != true && entry != null) {
            devices.add(entry);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Fetches the inflater again if the one from the constructor is null.
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.search_bt_listview_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_qpos_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (devices != null) {
            holder.nameView.setText(devices.get(position).name);
        }
        return convertView;
    }

    public class ViewHolder {
        private TextView nameView;
    }

}
