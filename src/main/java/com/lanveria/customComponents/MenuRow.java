/*
 * Builds the view for one row of a menu. The static init sizes rows from the screen height and
 * pre-renders the shared background bitmaps. Each MenuRow instance holds one row's data, and
 * getOneMenuRow turns that data into an inflated view. The tag decides the layout, the background,
 * whether the text field can be edited and how the right icon is drawn. Rows tagged "nativeAd-"
 * are filled from a CMS native ad, or hidden when no ad is available. init must run before any
 * getOneMenuRow call, because the bitmaps and sizes it sets are read there and are otherwise null
 * or zero.
 */
package com.lanveria.customComponents;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.Customization;
import com.lanveria.GfxUtils;
import com.lanveria.R;
import com.lanveria.helpers.ImageHelper;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MenuRow {

    /**
     * Compared by prefix ("nativeAd-", "shortcuts-", "shortcuts", "font-") and by whole value
     * ignoring case ("background", "buttonStyle", "textColor", "font") to choose how getOneMenuRow
     * builds the row.
     */
    public String tag;
    public String leftText;
    public String rightText;
    /**
     * Drawable for the right icon; in shortcut rows, when it doesn't decode to a bitmap, rightText
     * is drawn in its place.
     */
    public int rightImageResId;
    /**
     * ARGB color used to tint the "textColor" mask and to paint the letters drawn for "font" rows
     * and for shortcut rows without a bitmap.
     */
    public int rightImageColor;
    /**
     * Title rows get the transparent background, unless the row is selected or in the main menu.
     */
    public boolean isTitleRow;
    /**
     * Main-menu rows take the main-menu background even when selected, and a larger right icon
     * margin.
     */
    public boolean isMainMenu;
    public boolean isSelected;

    /**
     * Set by init to one eleventh of the screen height; also the side of every square icon.
     */
    public static int menuRowHeight;
    private static int leftTextSize;
    private static int leftPadding;
    private static int rightPaddingSmaller;
    private static int rightPaddingLarger;
    private static final int MENU_ROWS_PER_SCREEN = 11;

    private static final String LOG_TAG = "MenuRow";

    /**
     * Row backgrounds are built once in init and shared as the backgrounds of all rows.
     */
    private static Bitmap mainMenuRowBitmap;
    static Bitmap menuPressedRowBitmap;
    static Bitmap menuReleasedRowBitmap;
    private static Bitmap titleRowEmptyBitmap;
    /**
     * Used for the ad lookup, the customization settings and dp conversions.
     */
    private Activity mActivity;
    /**
     * Applied to the letter previews and to the text of "font-" rows; a null value leaves Paint's
     * default typeface.
     */
    public Typeface typeface;

    /**
     * Empty strings as defaults keep the tag.startsWith and equalsIgnoreCase checks in
     * getOneMenuRow from failing on null.
     */
    public MenuRow(Activity act) {
        mActivity = act;
        tag = "";
        leftText = "";
        rightText = "";
        rightImageResId = 0;
        rightImageColor = 0;
        isTitleRow = false;
        isMainMenu = false;
        isSelected = false;
        typeface = null;
    }

    /**
     * Sizes derive from one row height, e.g. screenHeight 1980 gives height 180, leftPadding 30,
     * right margins 45 and 90, and text size 72 px.
     */
    public static void init(Resources res) {
        // The row width leaves the menu's horizontal margin on both sides of the screen.
        int menuRowWidth = GfxUtils.screenWidth - (res.getDimensionPixelSize(R.dimen.menu_horizontal_margin) * 2);
        menuRowHeight = GfxUtils.screenHeight / MENU_ROWS_PER_SCREEN;
        leftPadding = menuRowHeight / 6;
        rightPaddingSmaller = menuRowHeight / 4;
        rightPaddingLarger = menuRowHeight / 2;
        leftTextSize = menuRowHeight * 2 / 5;

        // Each background is stitched from three pieces; the main-menu and released rows share
        // their first two pieces and differ only in the third.
        mainMenuRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_4);
        menuReleasedRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_3);
        menuPressedRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_selected_1, R.drawable.tab_selected_2, R.drawable.tab_selected_3);

        // A fully transparent bitmap gives title rows the same size as the other rows but no
        // visible background.
        titleRowEmptyBitmap = Bitmap.createBitmap(menuRowWidth, menuRowHeight, Bitmap.Config.ARGB_8888);
        titleRowEmptyBitmap.eraseColor(Color.TRANSPARENT);

    }

    /**
     * Inflates a row layout, sizes it to the shared background bitmap, sets its text, then renders
     * the right icon according to the tag and returns the view.
     */
    public View getOneMenuRow(LayoutInflater inflater, Resources res){
        View oneRow;

        if(tag.startsWith("nativeAd-"))   {
            oneRow = inflater.inflate(R.layout.layout_one_menu_row_native_ad, null, false);
        } else {
            oneRow = inflater.inflate(R.layout.layout_one_menu_row, null, false);
        }
        // Stores the tag on the view so that code holding only the view can tell which row it is.
        oneRow.setTag(tag);

        //bitmap that we will use
        Bitmap bitmap;
        // Native ad rows skip the main-menu background and fall through to the selected, title and
        // released choices.
        if (isMainMenu && !tag.startsWith("nativeAd-"))  {
            bitmap = MenuRow.mainMenuRowBitmap;
        } else {
            if (isSelected)
                bitmap = MenuRow.menuPressedRowBitmap;
            else if (isTitleRow)
                bitmap = MenuRow.titleRowEmptyBitmap;
            else
                bitmap = MenuRow.menuReleasedRowBitmap;
        }
        // Ad rows wrap their content to fit the two ad text lines; the other rows take the bitmap
        // height, and all rows take the bitmap width.
        int height;
        if(tag.startsWith("nativeAd-"))
            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        else
            height = bitmap.getHeight();
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(bitmap.getWidth(), height);
        oneRow.setLayoutParams(rowParams);

        oneRow.setBackground(new BitmapDrawable(res, bitmap));
        //Now see what left and right texts to set
        final EditText rowEt = (EditText)oneRow.findViewById(R.id.one_row_left_text);
        final ImageView rowIv = (ImageView)oneRow.findViewById(R.id.one_row_right_image);
        // Shortcut rows keep an editable, selectable text field but suppress the keyboard; every
        // other row disables the field so its text can't be changed.
        if(tag.startsWith("shortcuts-")){
            rowEt.setEnabled(true);
            rowEt.setClickable(true);
            rowEt.setLongClickable(true);

            // Keep the soft keyboard from showing on focus; reflection on older versions
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                rowEt.setShowSoftInputOnFocus(false);
            } else {
                // Before Lollipop the method is looked up at run time; any failure is ignored, and
                // the field keeps its default keyboard behavior.
                try {
                    Method method = EditText.class.getMethod(
                            "setShowSoftInputOnFocus"
                            , new Class[]{boolean.class});
                    method.setAccessible(true);
                    method.invoke(rowEt, false);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        else
            if(rowEt != null) rowEt.setEnabled(false);

        if(tag.startsWith("nativeAd-")){

            // The ad is requested on every call; when none is returned, the row is hidden rather
            // than shown empty.
            CMSAd nativeAd = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.nativeId));
            if(nativeAd != null) {
                //CMS nativeAd
                RelativeLayout mustViewHolder = (RelativeLayout) oneRow.findViewById(R.id.rlMustViewHolder);
                TextView upperAdText = (TextView) oneRow.findViewById(R.id.one_row_left_text_upper);
                TextView lowerAdText = (TextView) oneRow.findViewById(R.id.one_row_left_text_lower);
                //Set icon
                try {
                    // Clears the icon before the asynchronous load so that no stale image shows
                    // meanwhile.
                    rowIv.setImageDrawable(null);
                    View leftSpace = oneRow.findViewById(R.id.leftSpace);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftSpace.getLayoutParams();
                    params.width = leftPadding;
                    leftSpace.setLayoutParams(params);

                    // Posted so that it runs after layout, when the icon's height is known;
                    // setting the width to that height makes the icon square.
                    rowIv.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams paramsIv = (RelativeLayout.LayoutParams) rowIv.getLayoutParams();
                            paramsIv.width = rowIv.getHeight();
                            rowIv.setLayoutParams(paramsIv);
                        }
                    });
                    // Load the ad icon into the image view
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .delayBeforeLoading(1000)
                            .build();
                    // The icon loads after a 1000 ms delay, and a failed load is only logged,
                    // leaving the icon empty.
                    ImageLoader.getInstance().displayImage(nativeAd.iconLink(), rowIv, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.w(LOG_TAG, "Image loading failed: " + failReason.toString());
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }catch (Exception e){
                    Log.w(LOG_TAG, "Greska pri ucitavanju nativa ad slike!");
                    Log.w(LOG_TAG, e.getMessage());
                }

                String title = nativeAd.getName();
                // Long names are cut, e.g. a 25-character name becomes its first 20 characters
                // plus an ellipsis.
                if (title.length() > 20){
                    title = title.substring(0, 20) + "\u2026";
                }
                upperAdText.setText(title);
                // Both ad lines use two thirds of the normal text size, e.g. 72 px gives 48 px.
                upperAdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize * 2/3);
                upperAdText.setTextColor(Color.WHITE);

                lowerAdText.setText(nativeAd.getCallToAction());
                lowerAdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize * 2/3);
                lowerAdText.setTextColor(Color.WHITE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lowerAdText.getLayoutParams();
                // The call-to-action label takes two fifths of the screen width, e.g. 432 px on a
                // 1080 px screen.
                params.width = GfxUtils.screenWidth * 2/5;
                lowerAdText.setLayoutParams(params);

                //Set colors
                String bgdColor = Customization.getInstance(mActivity).settings.get("nativeHomeBgdColor");
                String titleColor = Customization.getInstance(mActivity).settings.get("nativeHomeTitleColor");
                upperAdText.setTextColor(Color.parseColor("#" + titleColor));
                String ctaColor = Customization.getInstance(mActivity).settings.get("nativeHomeCtaTextColor");
                lowerAdText.setTextColor(Color.parseColor("#" + ctaColor));

                //Set bordes
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // A "YES" value, in any case, rounds all four corners by 5 dp; the eight values
                // are the x and y radii of each corner.
                if(Customization.getInstance(mActivity).settings.get("nativeHomeCtaRadius").equalsIgnoreCase("YES")){
                    float radius = ImageHelper.convertDpToPixel(5, mActivity);
                    shape.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius});
                }
                shape.setColor(Color.parseColor("#" + Customization.getInstance(mActivity).settings.get("nativeHomeCtaBgdColor")));
                // A "YES" value adds a 3 dp border in the configured stroke color.
                if(Customization.getInstance(mActivity).settings.get("nativeHomeCtaStroke").equalsIgnoreCase("YES")){
                    int strokeWidth = (int)ImageHelper.convertDpToPixel(3, mActivity);
                    shape.setStroke(strokeWidth, Color.parseColor("#" + Customization.getInstance(mActivity).settings.get("nativeHomeCtaStrokeColor")));
                }
                lowerAdText.setBackground(shape);

                //Attach for clicks
                //Add to must view
                List<View> mViews = new ArrayList<>();
                mViews.add(upperAdText);
                mViews.add(lowerAdText);
                mViews.add(rowIv);
                nativeAd.registerViewForInteraction(mActivity, oneRow, mViews);
                // The ad may supply a view that must be shown with it; it goes into the holder
                // only when it is present.
                View mustView = nativeAd.mustIncludeView(mActivity);
                if(mustView != null) mustViewHolder.addView(mustView);
                // Reports the ad as used to the CMS once its row is built.
                CMSMain.nativeAdUsed(mActivity, nativeAd.getAdID());
            } else {
                //hide menu row
                oneRow.setVisibility(View.GONE);
            }
        }
        else
        if(rowEt != null) {
            // Rows that are not ads show leftText in white at the size from init, indented by
            // leftPadding.
            rowEt.setText(leftText);
            rowEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
            rowEt.setTextColor(Color.WHITE);
            rowEt.setPadding(leftPadding, rowEt.getPaddingTop(), rowEt.getPaddingRight(), rowEt.getPaddingBottom());
        }

        // The first matching tag wins, so the exact "font" tag gets the letter preview before the
        // "font-" prefix is checked.
        if("background".equalsIgnoreCase(tag)){
            // DST_IN keeps the resource's pixels only where the mask is opaque, which cuts the
            // image to the mask's shape.
            rowIv.setImageBitmap(GfxUtils.getMaskedBitmap(res, rightImageResId, R.drawable.icon_mask, PorterDuff.Mode.DST_IN));
        } else
        if("buttonStyle".equalsIgnoreCase(tag)){
            rowIv.setBackgroundResource(R.drawable.icon_empty);
            rowIv.setImageResource(rightImageResId);
        } else
        if("textColor".equalsIgnoreCase(tag)){
            // SRC_IN fills the mask's shape with rightImageColor.
            rowIv.setImageResource(R.drawable.icon_mask);
            rowIv.setColorFilter(rightImageColor, PorterDuff.Mode.SRC_IN);
        } else
        if("font".equalsIgnoreCase(tag)) {
            //first show background icon
            rowIv.setBackgroundResource(R.drawable.icon_empty);
            //prepare bitmap
            Bitmap letterBitmap = Bitmap.createBitmap(menuRowHeight, menuRowHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setColor(rightImageColor);
            paint.setTextSize(menuRowHeight / 2);
            paint.setTypeface(typeface);
            //Draw text to bitmap
            Canvas canvas = new Canvas(letterBitmap);
            canvas.drawText("A", menuRowHeight / 2, menuRowHeight * 2 / 3, paint);
            //now setImage to icon
            rowIv.setImageBitmap(letterBitmap);
        } else
        if(tag.startsWith("shortcuts")) {
            //first show background icon
            rowIv.setBackgroundResource(R.drawable.icon_empty);
            //prepare bitmap
            Bitmap letterBitmap = Bitmap.createBitmap(menuRowHeight, menuRowHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(letterBitmap);
            Paint paint = new Paint();
            Bitmap bmp = BitmapFactory.decodeResource(res, rightImageResId);
            if(bmp != null) {
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(bmp, src, dst, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setColor(rightImageColor);
                paint.setTextSize(menuRowHeight / 2);
                paint.setTypeface(typeface);
                //Draw text to bitmap
                canvas.drawText(rightText, menuRowHeight / 2, menuRowHeight * 2 / 3, paint);
            }
            //now setImage to icon
            rowIv.setImageBitmap(letterBitmap);
        } else
        if(tag.startsWith("font-")){
            //font rows show the text in their font and no icon
            if(rowEt != null) {
                rowEt.setTypeface(typeface);
            }
            // INVISIBLE rather than GONE keeps the icon's space, so the text stays where it is in
            // other rows.
            rowIv.setVisibility(View.INVISIBLE);
        } else
            rowIv.setImageResource(rightImageResId);

        // Non-ad icons are menuRowHeight square, with a right margin of rightPaddingLarger in the
        // main menu and rightPaddingSmaller elsewhere, e.g. 90 versus 45 px.
        if(!tag.startsWith("nativeAd-"))
        {
            //We load the image buttons with menu row height as width/height because it is square
            RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) rowIv.getLayoutParams();
            ivParams.width = menuRowHeight;
            ivParams.height = menuRowHeight;
            //Right margin is larger in the main menu
            int rightPadding = isMainMenu ? rightPaddingLarger : rightPaddingSmaller;
            ivParams.setMargins(0, 0, rightPadding, 0);
            rowIv.setLayoutParams(ivParams);
        }

        return oneRow;
    }
}
