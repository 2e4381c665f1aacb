/*
 * Supplies the rows of a list of studies: each row is inflated from a layout, filled from the
 * StudyInfo at that position, and given a click handler that opens StudyDetailsWindow with that
 * study's id. getCount and getView both read the list passed to the constructor, so it must not be
 * null. For entries whose type contains "TMC", the iface string chooses the label and background
 * of the type cell; every other entry gets a yellow type cell.
 */
package com.torberio.datalogger;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the studies List view
 */
public class CustomAdapter extends BaseAdapter
{
    Context context;
    List<StudyInfo> elements;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor call.
     */
    private static LayoutInflater inflater = null;

    /**
     * Keeps the given list itself, so later changes to it show up in getCount and getView.
     */
    public CustomAdapter(Context mainActivity, List<StudyInfo> val_elements)
    {
        this.elements = val_elements;
        this.context = mainActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return this.elements.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Holds the five text views of one row; getView builds a fresh one on each call and does not
     * keep it.
     */
    public class ValueMapping
    {
        TextView val_name;
        TextView val_info;
        TextView val_type;
        TextView val_date;
        TextView val_time;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        ValueMapping mapVal=new ValueMapping();



        View rowView;

        rowView = inflater.inflate(R.layout.listelement_completed_studies, null);



        mapVal.val_name = (TextView) rowView.findViewById(R.id.listview_element_name);
        mapVal.val_info = (TextView) rowView.findViewById(R.id.listview_element_info);

        mapVal.val_type = (TextView) rowView.findViewById(R.id.listview_element_type);
        mapVal.val_date = (TextView) rowView.findViewById(R.id.listview_element_date);
        mapVal.val_time = (TextView) rowView.findViewById(R.id.listview_element_time);
        mapVal.val_name.setText(this.elements.get(position).name);
        mapVal.val_info.setText(this.elements.get(position).location);
        mapVal.val_type.setText(this.elements.get(position).type);
        mapVal.val_date.setText(this.elements.get(position).datestr);
        mapVal.val_time.setText(this.elements.get(position).timestr);

        // iface must be non-null here; matching ignores case, e.g. "multiplevideo" selects the VID
        // label, and a value matching none of the four names leaves the type text and background
        // as set above.
        if(this.elements.get(position).type.contains("TMC"))
        {
            String currInterface = this.elements.get(position).iface;
            if(currInterface.equalsIgnoreCase("Single"))
            {
                mapVal.val_type.setBackgroundResource(R.color.colorSingleInterface);
                mapVal.val_type.setText("TMC\n1-AP");

            }
            else
            if(currInterface.equalsIgnoreCase("Multiple"))
            {
                mapVal.val_type.setBackgroundResource(R.color.colorMultipleInterface);
                mapVal.val_type.setText("TMC\n4-AP");
            }
            else
            if(currInterface.equalsIgnoreCase("MultipleVideo"))
            {
                mapVal.val_type.setBackgroundResource(R.color.colorMultipleInterfaceVideo);
                mapVal.val_type.setText("TMC\nVID");
            }
            else if(currInterface.equalsIgnoreCase("MultipleRemote"))
            {
                mapVal.val_type.setBackgroundResource(R.color.colorMultipleInterfaceRemote);
                mapVal.val_type.setText("TMC\nREM");
            }
        }
        else
        {
            // 0xFFFFFF00 is opaque yellow in ARGB.
            mapVal.val_type.setBackgroundColor(0xFFFFFF00);
        }

        // position is final so the listener can capture it; the id is looked up at click time, so
        // it reflects what the list holds then.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),StudyDetailsWindow.class);
                intent.putExtra("STUDYID",CustomAdapter.this.elements.get(position).id);
                v.getContext().startActivity(intent);

            }
        });

        return rowView;
    }

}
