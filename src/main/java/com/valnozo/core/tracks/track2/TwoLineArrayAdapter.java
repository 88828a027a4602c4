/*
 * List adapter that fills a two-line row per menu entry. getView inflates the given row layout
 * when no recycled view is supplied. It then writes the entry at that position into the two text
 * views.
 */
package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.List;

/**
 * Shows each MenuItem2 as two text lines, title and subtitle, in the given row layout. The layout
 * must contain R.id.line1 and R.id.line2.
 */
public class TwoLineArrayAdapter extends ArrayAdapter<MenuItem2> {

    /**
     * Kept so getView can inflate the same row layout the superclass was given.
     */
    private int layoutResourceId;
    private List<MenuItem2> menu;

    public TwoLineArrayAdapter(@NonNull Context context, int resource, @NonNull List<MenuItem2> menu) {
        super(context, resource, menu);
        layoutResourceId    = resource;
        this.menu        = menu;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. Only its two texts are replaced, so rows never keep a
        // previous item's text.
        if(convertView == null){
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResourceId,parent,false);
        }

        TextView t1 = (TextView)convertView.findViewById(R.id.line1);
        TextView t2 = (TextView)convertView.findViewById(R.id.line2);

        // Reads from the list passed to the constructor, so position indexes that list directly.
        MenuItem2 menuItem = menu.get(position);
        t1.setText(menuItem.title);
        t2.setText(menuItem.subtitle);
        return convertView;
    }
}
