/*
 * Shows a fixed palette of text colors as a grid of key images tinted with each color. It marks
 * the color saved in Customization's selectedTextColor. generateColors builds the palette once in
 * the constructor, and selectedItem is the saved color's index in that list. A click moves the
 * marker, passes a textColor-<color> tag to MainActivity.processClick, then looks the saved color
 * up again.
 */
package com.lanveria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanveria.Customization;
import com.lanveria.MainActivity;
import com.lanveria.R;

import java.util.ArrayList;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {

    private static final String LOG_TAG = "ColorsAdapter";
    /**
     * Not read within this class. The code that lays out the grid uses it.
     */
    public static final int NUM_OF_COLUMNS = 6;

    private View.OnClickListener clickListener;
    private Context context;
    public int selectedItem;
    private View clickedView;

    /**
     * Six greys first, then six entries per hue, in hue order.
     */
    private ArrayList<Integer> colors;

    static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout bgItem;
        ImageView bgIcon;
        ImageView selectionImage;

        ViewHolder(View v) {
            super(v);
            bgItem = (FrameLayout) v.findViewById(R.id.bg_item);
            bgIcon = (ImageView) v.findViewById(R.id.bg_icon);
            selectionImage = (ImageView) v.findViewById(R.id.selection_image);
        }
    }

    public ColorsAdapter(Context c){
        context = c;
        colors = generateColors();
        updateSelectedItem(c);

        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doColorsClick(v);
            }
        };
    }

    private void doColorsClick(View v) {

        if(clickedView!=null && clickedView.findViewById(R.id.selection_image)!=null)
            clickedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);

        clickedView = v;
        clickedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);

        MainActivity.instance.processClick((String)v.getTag());

        updateSelectedItem(context);
    }

    private void updateSelectedItem(Context c) {
        int textColor = Customization.getInstance(c).selectedTextColor;
        // indexOf gives -1 when the saved color isn't in the palette, so no cell is marked.
        selectedItem = colors.indexOf(textColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_menu_item, parent, false);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        // The listener is attached once, when a view is created. Binding changes only the tag,
        // tint and marker.
        v.setOnClickListener(clickListener);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int color = colors.get(position);
        // The tag carries the packed ARGB int. Opaque white is 0xFFFFFFFF, so its tag is
        // textColor--1.
        holder.bgItem.setTag("textColor-" + color);
        holder.bgIcon.setImageResource(R.drawable.template_key_1_selected);
        // SRC_IN keeps the key image's shape and paints it all in this color.
        holder.bgIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        if(position==selectedItem){
            holder.selectionImage.setVisibility(View.VISIBLE);
            clickedView = holder.bgItem;
        }
        else
            holder.selectionImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    private ArrayList<Integer> generateColors(){
        colors = new ArrayList<>();

        int saturationSteps = 4;
        double saturationStep = 1.0/saturationSteps;

        int brightnessSteps = 4;
        double brightnessStep = 1.0/brightnessSteps;

        int hueSteps = 36;    // + greyscale
        double hueStep = 360.0/hueSteps;

        float[] hsv = new float[3];
        final int greyscaleCount = 6;

        // Six greys from white to black. Value (5 - i) / 5 gives 1.0, 0.8, 0.6, 0.4, 0.2 and 0.
        for(int i=0; i<greyscaleCount; i++){
            hsv[0] = 0;
            hsv[1] = 0;
            hsv[2] = (float)((greyscaleCount - 1.0 - i)/(greyscaleCount-1));

            colors.add(Color.HSVToColor(hsv));
        }

        // 36 hues, 10 degrees apart. Each gets four saturations, 0.25 to 1, at full value, then
        // two darker shades at full saturation. That makes 6 + 36 * 6 = 222 colors. Every step is
        // exact in binary, so the loops run these counts.
        for(double h=0; h<360; h+=hueStep){
            for(double s=saturationStep; s<=1; s+=saturationStep){
                hsv[0] = (float) h;
                hsv[1] = (float) s;
                hsv[2] = 1f;
                colors.add(Color.HSVToColor(hsv));
                if(colors.size()==42){
                    Log.e("","");
                }
            }

            double s=1.0;
            // Runs while v is at least 0.5. Values 0.75 and 0.5 pass, and 0.25 ends the loop.
            for(double v=1-brightnessStep; 2*brightnessStep<=v ; v-=brightnessStep){
                hsv[0] = (float)h;
                hsv[1] = (float)s;
                hsv[2] = (float)v;
                colors.add( Color.HSVToColor(hsv) );
                if(colors.size()==42){
                    Log.e("","");
                }
            }
        }

        return colors;
    }

}
