/*
 * Lists BLE devices from a map keyed by strings and shows each device's name in a row. Row
 * positions follow the map's value iteration order, so the order is whatever HashMap yields. The
 * adapter keeps the caller's map reference and does not copy it, so changes made to the map appear
 * once the list is refreshed.
 */
package com.valranix.heartbeat_30.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valranix.heartbeat_30.R;
import com.mitac.ble.MitacBleDevice;

import java.util.HashMap;

public class PairListAdapter extends BaseAdapter {
    private LayoutInflater 	mLayInf;
    private HashMap<String, MitacBleDevice> mItemList;

    public PairListAdapter(Context context, HashMap<String, MitacBleDevice> items){
        mLayInf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = items;
    }

    @Override
    public int getCount() {
        // The count comes from the live map, so it must agree with the current contents whenever
        // getView is called.
        return mItemList.size();
    }

    @Override
    public MitacBleDevice getItem(int position) {

        int index=0;

        // Walks the values up to position, so each call is linear in the map size; it returns
        // null when position is past the end.
        for(MitacBleDevice device: mItemList.values()){
            if(index==position)
                return device;
            index++;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not tied to a device and shifts when the map
        // changes.
        return position;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored.
        View view = mLayInf.inflate(R.layout.pair_list_item, parent, false);

        TextView nameTextView=view.findViewById(R.id.nameTextView);

        // This relies on getItem finding the device at idx. A position at or past the map size
        // would give null here.
        nameTextView.setText("◯  "+getItem(idx).mStrName);
        return view;

    }
}
