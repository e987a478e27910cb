/*
 * Shows background thumbnails as a grid of four per row, with native ad rows mixed in when the
 * nativeBackgrounds setting is on. The constructor finds the drawables named background_N_icon and
 * reads the saved selection from Customization. RecyclerView positions are mapped to item rows
 * through getRealPosition, skipping ad slots, and each row's cells are tagged with 1-based
 * background numbers. A click moves the selection marker, passes the cell's tag to
 * MainActivity.processClick and re-reads the selection. Ad rows are filled from CMSMain. Their
 * image is loaded by Universal Image Loader, and its height is kept for later ad rows.
 */
package com.lanveria.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.Customization;
import com.lanveria.MainActivity;
import com.lanveria.R;
import com.lanveria.helpers.ImageHelper;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BackgroundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = "BackgroundsAdapter";
    private static final int VIEW_TYPE_ITEMS = 1;
    private static final int VIEW_TYPE_NATIVE_AD = 2;
    /**
     * Positions 2, 7, 12 and so on hold ads. The first comes after two item rows, then one after
     * every four, because isNativeAdPosition tests position % 5 == 2.
     */
    private static final int ROWS_BEFORE_FIRST_NATIVE = 2;
    private static final int ROWS_BETWEEN_NATIVES = 4;
    /**
     * ViewHolderItemsRow looks up exactly four cells, item_1 to item_4, so this value and the row
     * layout must agree. It also turns a row index into background numbers.
     */
    public static final int NUM_OF_COLUMNS = 4;
    private DisplayImageOptions options;
    /**
     * Bitmap height in pixels of the latest ad image that finished loading. It stays 0 until one
     * does, then later ad rows take it up front.
     */
    private int lastNativeAdImageHeight = 0;

    private View.OnClickListener clickListener;
    private Activity mActivity;
    /**
     * Zero-based index into bgRes of the chosen background, one less than Customization's
     * selectedBackground. Binding compares it against positionTag - 1.
     */
    public int selectedItem;
    /**
     * Cell whose selection marker is showing, so the next click can hide it. Both clicks and
     * binding set it.
     */
    private View clickedView;
    /**
     * Drawable ids of background_1_icon, background_2_icon and so on, in number order. Its length
     * sets how many item rows there are.
     */
    private int[] bgRes;
    /**
     * Whether the last bound ad row had an ad to show. isNativeVisible() returns it.
     */
    private boolean isNativeVisible;
    /**
     * Read once in the constructor, it fixes view types and the item count for this adapter's
     * life, even if the setting changes later.
     */
    private boolean nativeBackgroundsActive;

    private static class ViewHolderItemsRow extends RecyclerView.ViewHolder {
        FrameLayout[] bgItem = new FrameLayout[NUM_OF_COLUMNS];
        ImageView[] bgIcon = new ImageView[NUM_OF_COLUMNS];
        ImageView[] selectionImage = new ImageView[NUM_OF_COLUMNS];

        ViewHolderItemsRow(View v) {
            super(v);
            bgItem[0] = (FrameLayout) v.findViewById(R.id.item_1);
            bgIcon[0] = (ImageView) bgItem[0].findViewById(R.id.bg_icon);
            selectionImage[0] = (ImageView) bgItem[0].findViewById(R.id.selection_image);

            bgItem[1] = (FrameLayout) v.findViewById(R.id.item_2);
            bgIcon[1] = (ImageView) bgItem[1].findViewById(R.id.bg_icon);
            selectionImage[1] = (ImageView) bgItem[1].findViewById(R.id.selection_image);

            bgItem[2] = (FrameLayout) v.findViewById(R.id.item_3);
            bgIcon[2] = (ImageView) bgItem[2].findViewById(R.id.bg_icon);
            selectionImage[2] = (ImageView) bgItem[2].findViewById(R.id.selection_image);

            bgItem[3] = (FrameLayout) v.findViewById(R.id.item_4);
            bgIcon[3] = (ImageView) bgItem[3].findViewById(R.id.bg_icon);
            selectionImage[3] = (ImageView) bgItem[3].findViewById(R.id.selection_image);
        }
    }

    private static class ViewHolderNativeAd extends RecyclerView.ViewHolder{
        View nativeAdView;
        ImageView iconI;
        CMSAutoResizeTextView adTitle, buttonAd;
        RelativeLayout mustViewHolder, progressContainerR;

        ViewHolderNativeAd(View v, Activity activity) {
            super(v);

            this.nativeAdView = v;

            iconI = (ImageView) v.findViewById(R.id.nativeAdI);
            adTitle = (CMSAutoResizeTextView)v.findViewById(R.id.nativeTitleT);
            buttonAd = (CMSAutoResizeTextView)v.findViewById(R.id.nativeGetT);
            mustViewHolder = (RelativeLayout)v.findViewById(R.id.rlMustViewHolder);
            progressContainerR = (RelativeLayout) itemView.findViewById(R.id.progressContainerR);

            // Settings hold colors as hex digits without '#', so each one is prefixed before
            // Color.parseColor. That call throws IllegalArgumentException on a string it can't
            // read.
            String bgdColor = Customization.getInstance(activity).settings.get("nativeBackgroundsBgdColor");
            v.findViewById(R.id.nativeAdContainerR).setBackgroundColor(Color.parseColor("#"+bgdColor));

            String titleColor = Customization.getInstance(activity).settings.get("nativeBackgroundsTitleColor");
            ((TextView)v.findViewById(R.id.nativeTitleT)).setTextColor(Color.parseColor("#"+titleColor));

            String ctaTextColor = Customization.getInstance(activity).settings.get("nativeBackgroundsCtaTextColor");
            ((TextView)v.findViewById(R.id.nativeGetT)).setTextColor(Color.parseColor("#"+ctaTextColor));

            // The call-to-action background always gets the fill color. It gets 5 dp rounded
            // corners and a 3 dp stroke only when their settings are YES in any letter case.
            GradientDrawable shape =  new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            if(Customization.getInstance(activity).settings.get("nativeBackgroundsCtaRadius").equalsIgnoreCase("YES")){
                float radii = ImageHelper.convertDpToPixel(5f, activity );
                // The eight values are the x and y radii of each of the four corners, so every
                // corner rounds the same.
                shape.setCornerRadii(new float[]{radii,radii,radii,radii,radii,radii,radii,radii});
            }

            shape.setColor(Color.parseColor("#" + Customization.getInstance(activity).settings.get("nativeBackgroundsCtaBgdColor")));

            if(Customization.getInstance(activity).settings.get("nativeBackgroundsCtaStroke").equalsIgnoreCase("YES")){
                int stroke = (int)ImageHelper.convertDpToPixel( 3, activity );
                shape.setStroke(
                        stroke,
                        Color.parseColor("#"+
                                Customization.getInstance(activity).settings.get("nativeBackgroundsCtaStrokeColor")));
            }


            v.findViewById(R.id.nativeGetT).setBackground(shape);
        }
    }

    public BackgroundsAdapter(Activity a){
        mActivity = a;

        nativeBackgroundsActive = "YES".equalsIgnoreCase(Customization.getInstance(mActivity).settings.get("nativeBackgrounds"));

        fillBgRes(mActivity);
        // selectedBackground is 1-based, so background 1 maps to index 0.
        selectedItem = Customization.getInstance(mActivity).selectedBackground - 1;

        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doBgClick(v);
            }
        };

        // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha. Ad images are cached on
        // disk only, not in memory.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .build();
    }

    /**
     * Hides the marker on the previous cell before showing it on the clicked one, so at most one
     * marker shows through clicks.
     */
    private void doBgClick(View v) {

        if(clickedView!=null && clickedView.findViewById(R.id.selection_image)!=null)
            clickedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);

        clickedView = v;
        clickedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);

        // The tag set in onBindViewHolder, such as background-5, is what MainActivity receives for
        // the chosen background.
        MainActivity.instance.processClick((String)v.getTag());

        // Re-read after processClick so that selectedItem matches what Customization now holds
        // when rows are rebound.
        selectedItem = Customization.getInstance(mActivity).selectedBackground - 1;
    }

    private boolean isNativeAdPosition(int position){
        return position % (ROWS_BETWEEN_NATIVES+1) == ROWS_BEFORE_FIRST_NATIVE;
    }

    public boolean isNativeVisible(){
        return isNativeVisible;
    }

    @Override
    public int getItemViewType(int position) {

        // Ad slots exist only when ads are on. Otherwise every position is an item row.
        if(nativeBackgroundsActive && isNativeAdPosition(position)){
            return VIEW_TYPE_NATIVE_AD;
        }
        return VIEW_TYPE_ITEMS;
    }

    private int getRealPosition(int position){
        // Counts the ad slots before this position so the item row index can be found. Example:
        // position 8 gives (8+3)/5 = 2 ads before it (at 2 and 7), so it is item row 6. This count
        // is only right for item positions, which is the only place it is used. With ads off
        // there are no ad slots.
        int numOfNativesBefore = nativeBackgroundsActive ? (position + ROWS_BEFORE_FIRST_NATIVE + 1) / (ROWS_BETWEEN_NATIVES + 1) : 0;
        return position - numOfNativesBefore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_NATIVE_AD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_native_ads, parent, false);
            holder = new ViewHolderNativeAd(v, mActivity);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_grid_menu_row, parent, false);
            holder = new ViewHolderItemsRow(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are told apart by holder type, which follows getItemViewType through
        // onCreateViewHolder.
        if(holder instanceof ViewHolderItemsRow){

            ViewHolderItemsRow rowHolder = (ViewHolderItemsRow) holder;
            // Background numbers are 1-based. Item row 2 gives positionTag 9, so its cells are
            // backgrounds 9 to 12.
            int positionTag = getRealPosition(position) * NUM_OF_COLUMNS + 1;

            for(int i=0; i<NUM_OF_COLUMNS; i++, positionTag++){
                rowHolder.bgItem[i].setTag("background-" + positionTag);
                // A cell past the last background gets no image and no click listener, since its
                // holder may be reused from a full row. With 10 backgrounds, cells 11 and 12 are
                // such cells.
                if(positionTag<=bgRes.length){
                    rowHolder.bgIcon[i].setImageResource(bgRes[positionTag-1]);
                    rowHolder.bgItem[i].setOnClickListener(clickListener);
                } else {
                    rowHolder.bgIcon[i].setImageResource(0);
                    rowHolder.bgItem[i].setOnClickListener(null);
                }

                if(positionTag-1==selectedItem) {
                    rowHolder.selectionImage[i].setVisibility(View.VISIBLE);
                    // Recording the selected cell while binding lets a later click clear its
                    // marker.
                    clickedView = rowHolder.bgItem[i];
                }
                else
                    rowHolder.selectionImage[i].setVisibility(View.INVISIBLE);
            }
        } else {
            CMSAd mCmsAd = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.nativeId));
            final ViewHolderNativeAd nativeAdHolder = (ViewHolderNativeAd) holder;
            // An ad shows only if CMS returns one for this id, MainActivity hasn't set
            // shouldRemoveNative, and the setting is YES now, not just at construction.
            if(mCmsAd != null && !MainActivity.instance.shouldRemoveNative && "YES".equalsIgnoreCase(Customization.getInstance(mActivity).settings.get("nativeBackgrounds"))){

                ImageLoader.getInstance().displayImage(mCmsAd.splashHorizontalLink(), nativeAdHolder.iconI, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        nativeAdHolder.progressContainerR.setVisibility(View.VISIBLE);
                        nativeAdHolder.iconI.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        nativeAdHolder.progressContainerR.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        nativeAdHolder.progressContainerR.setVisibility(View.GONE);

                        // The image view is resized to the bitmap's own height, and that height is
                        // kept for later ad rows.
                        int newHeight = loadedImage.getHeight();
                        if(nativeAdHolder.iconI.getHeight() != newHeight){
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nativeAdHolder.iconI.getLayoutParams();
                            params.height = newHeight;
                            nativeAdHolder.iconI.setLayoutParams(params);
                            lastNativeAdImageHeight = newHeight;
                        }

                        nativeAdHolder.iconI.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        nativeAdHolder.progressContainerR.setVisibility(View.GONE);
                    }
                });
                String title = mCmsAd.getName();
                // A name over 20 characters is cut and ends with an ellipsis. A 25-character name
                // shows its first 20 characters plus '…'.
                if(title.length()>20) title = title.substring(0,20) + "\u2026";
                nativeAdHolder.adTitle.setText(title);
                nativeAdHolder.buttonAd.setText(mCmsAd.getCallToAction());

                // Applies the height from an earlier load so a rebound row starts at that size
                // before its image arrives.
                if(lastNativeAdImageHeight>0 && lastNativeAdImageHeight != nativeAdHolder.iconI.getHeight()){
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nativeAdHolder.iconI.getLayoutParams();
                    params.height = lastNativeAdImageHeight;
                    nativeAdHolder.iconI.setLayoutParams(params);
                }

                // The title, button and image are the views handed to the ad for interaction.
                List<View> mViews = new ArrayList<>();

                mViews.add(nativeAdHolder.adTitle);
                mViews.add(nativeAdHolder.buttonAd);
                mViews.add(nativeAdHolder.iconI);
                mCmsAd.registerViewForInteraction(mActivity, nativeAdHolder.nativeAdView, mViews);

                View mustView = mCmsAd.mustIncludeView(mActivity);
                // The tag marks the view once added, so rebinding the same holder doesn't add a
                // second copy.
                if(mustView!=null && nativeAdHolder.mustViewHolder.findViewWithTag("mustView")==null){
                    mustView.setTag("mustView");
                    nativeAdHolder.mustViewHolder.addView(mustView);
                }

                // A holder that was collapsed while no ad was available gets its height back.
                nativeAdHolder.nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nativeAdHolder.nativeAdView.setVisibility(View.VISIBLE);

                // Tells the CMS library this ad was used once it is set up for display.
                CMSMain.nativeAdUsed(mActivity, mCmsAd.getAdID());
                // Holds only for the most recently bound ad row.
                isNativeVisible = true;
            } else {
                // With no ad, the row is hidden and given zero height so it leaves no gap in the
                // grid.
                nativeAdHolder.nativeAdView.setVisibility(View.GONE);
                nativeAdHolder.nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                isNativeVisible = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rounds up. 10 backgrounds make 3 rows, the last one half full.
        int numOfBgRows = bgRes.length/NUM_OF_COLUMNS;
        if(bgRes.length%NUM_OF_COLUMNS!=0)
            numOfBgRows++;

        // Counts the ad slots before the last item row, after rows 2, 6, 10 and so on. Example: 10
        // item rows gives (10+1)/4 = 2, then (10-2)%4 == 0 adds a third after the last row, so the
        // count is 13 with ads at 2, 7 and 12, and the list ends on an ad row. With ads off there
        // are none.
        int numOfNativeAdRows = (numOfBgRows + ROWS_BETWEEN_NATIVES - ROWS_BEFORE_FIRST_NATIVE - 1) / ROWS_BETWEEN_NATIVES;
        if((numOfBgRows - ROWS_BEFORE_FIRST_NATIVE) % ROWS_BETWEEN_NATIVES == 0){
            numOfNativeAdRows++;
        }

        return numOfBgRows + (nativeBackgroundsActive ? numOfNativeAdRows : 0);
    }

    /**
     * Counts up from background_1_icon until getIdentifier returns 0. The numbering must be
     * continuous, since the first missing number ends the list.
     */
    private void fillBgRes(Context mContext){
        int numOfRows = 0;
        String base = "background_";

        while( mContext.getResources().getIdentifier((base + ++numOfRows) + "_icon", "drawable", mContext.getPackageName() ) > 0 ){
        }

        // The loop stops one past the last number found. With icons 1 to 3, numOfRows ends at 4
        // and is brought back to 3.
        --numOfRows;
        bgRes = new int[numOfRows];

        for(int i=0; i<numOfRows; i++){
            bgRes[i] = mContext.getResources().getIdentifier(base+(i+1) + "_icon", "drawable", mContext.getPackageName());
        }
    }

}
