/*
 * Turns a list of Records into rows showing start time, upload status, symptom note and a 1-based
 * ordinal. The adapter keeps the caller's list reference, so positions index that list directly
 * and the count reflects its current size.
 */
package com.valranix.heartbeat_30.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UploadStatusAdapterPersonal extends BaseAdapter {
    private LayoutInflater 	mLayInf;
    private ArrayList<Record> mItemList;

    public UploadStatusAdapterPersonal(Context context, ArrayList<Record> items){
        mLayInf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = items;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {

        Record record=mItemList.get(idx);
        // A new formatter is built for each row. It renders year/month/day and 24-hour
        // hours:minutes in the default locale.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(record.startTime);

        View view = mLayInf.inflate(R.layout.upload_status_list_item_personal, parent, false);
        TextView timeTextView=view.findViewById(R.id.timeTextView);
        TextView isUploadedTextView=view.findViewById(R.id.isUploadedTextView);
        TextView descriptionTextView=view.findViewById(R.id.descriptionTextView);
        TextView numberTextView=view.findViewById(R.id.numberTextView);

        timeTextView.setText(time);

        isUploadedTextView.setText(record.isUploaded?"已上傳":"尚未上傳");
        // The label and the colour switch on the same flag: green for uploaded and red for not yet
        // uploaded.
        isUploadedTextView.setBackgroundColor(Color.parseColor(record.isUploaded?"#2e7d32":"#c62828"));

        // An empty note shows the no-symptom placeholder. Because equals is called on note, note
        // must not be null.
        if(record.note.equals("")){
            descriptionTextView.setText("無症狀");
        }
        else{
            descriptionTextView.setText(record.note);
        }

        // The ordinal is the 0-based position plus one, so position 0 shows "No. 1". The format
        // uses the default locale.
        numberTextView.setText(String.format("No. %d",idx+1));

        return view;

    }
}
