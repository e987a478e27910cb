/*
 * Supplies a list or grid with one string per cell, each drawn as a centered 50 by 50 pixel
 * TextView with 40 pixel text. setEmos must be called before the adapter is used, since getCount
 * reads the array it fills.
 */
package com.lanveria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class EmoAdapter extends BaseAdapter {

    private static final String LOG_TAG = "EmoAdapter";
    private String[] emos;
    private Context context;

    private EmoAdapter() {
    }

    public EmoAdapter(Context c){
        context = c;
    }

    /**
     * Copies the input, so later changes to the caller's array don't reach the cells.
     */
    public void setEmos(String[] emosIn) {
        int numOfEmos = emosIn.length;
        emos = new String[numOfEmos];

        System.arraycopy(emosIn, 0, emos, 0, numOfEmos);
    }

    @Override
    public int getCount() {
        return emos.length;
    }

    @Override
    public Object getItem(int position) {
        // Cells aren't exposed as items. Only getView reads the strings.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(context);
            // Sizes are raw pixels, not dp, so cells come out physically smaller on denser
            // screens.
            textView.setLayoutParams(new AbsListView.LayoutParams(50, 50, Gravity.CENTER));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            textView.setGravity(Gravity.CENTER);
            // The color is picked only when a view is first made, from that position. A reused
            // view keeps its color, and only its text changes.
            if (position%2 == 0)
                textView.setBackgroundColor(Color.BLUE);
            else
                textView.setBackgroundColor(Color.GREEN);
        } else {
            textView = (TextView) convertView;
        }

        textView.setText(emos[position]);
        return textView;
    }
}
