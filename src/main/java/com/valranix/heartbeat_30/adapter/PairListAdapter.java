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

/**
 * Lists paired devices from a map that the caller still owns; row order follows HashMap iteration,
 * so positions can shift when entries change.
 */
public class PairListAdapter extends BaseAdapter {
    private LayoutInflater 	mLayInf;
    private HashMap<String, MitacBleDevice> mItemList;

    public PairListAdapter(Context context, HashMap<String, MitacBleDevice> Items){
        mLayInf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = Items;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public MitacBleDevice getItem(int arg0) {

        int index=0;

        // Walks the values up to position arg0, so each call is linear in the map size; it returns
        // null when arg0 is past the end.
        for(MitacBleDevice nItem: mItemList.values()){
            if(index==arg0)
                return nItem;
            index++;
        }

        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {
        View mView = mLayInf.inflate(R.layout.pair_list_item, parent, false);

        TextView name=mView.findViewById(R.id.nameTextView);

        name.setText("◯  "+getItem(idx).mStrName);
        return mView;

    }
}
