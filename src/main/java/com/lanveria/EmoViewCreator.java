/*
 * Builds the emoji panel: a frame holding a horizontally scrolling row of image strips, one per
 * emoji group, with a delete key pinned at the top right. The constructor lays out the empty
 * frame, then an AsyncTask draws each group's emojis onto a bitmap off the UI thread and hands
 * each bitmap back to be wrapped in an ImageView and appended in order. While drawing, every
 * emoji's grid cell is stored in emosMap, so getClickedEmoString can turn touch coordinates into
 * emoji text. All sizes derive from fieldSize, and resizeEmoView recomputes it and rescales the
 * strips.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.models.EmoKeyboard;
import com.lanveria.parsers.EmoXmlParser;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmoViewCreator
{
    private final static String LOG_TAG = "EmoViewCreator";

    private Context context;

    private FrameLayout emoView;
    private LinearLayout emoImageViewContainer;
    /**
     * Maps a grid cell (column counted across all strips, row 1 to 4) to the emoji text drawn
     * there; it is written by the background task and read on touch, hence the concurrent map.
     */
    private Map<Point, String> emosMap;
    /**
     * Edge of one grid cell: one fifth of the panel height divided by screen density, so bitmaps
     * are drawn at this size and shown scaled up by density. Example: 500 px high at density 2.5
     * gives 100, then 40.
     */
    private int fieldSize;
    /**
     * Smallest font size found by findEmoMaxSize at which sample emojis fit one cell; emojis are
     * drawn at 90% of it and group labels at half.
     */
    private int emoMaxSize;
    ImageView frequentlyUsedIV;
    /**
     * Strip views indexed by their position in the container; slot 0 is the frequently used strip
     * and the rest follow the keyboard's groups.
     */
    private ImageView[] imageViewForGroup;
    EmoKeyboard emoKeyboard;
    private FrequentlyUsedEmojis frequentlyUsedEmojis;
    /**
     * True while the background task draws strips, so updateFrequentlyUsedEmos does not draw at
     * the same time and disturb the shared column counter and map.
     */
    private boolean isFillingEmoImages = false;
    private int emoImageViewsAsyncCounter = 0;
    private FillEmoImageViewsAsyncTask fillEmoImageViewsAsyncTask;

    private final static int NUM_OF_EMO_ROWS = 4;

    /**
     * Global column where the next strip begins; static, so shared by every instance.
     */
    private static int currentGroupStartX;
    private static float targetMeasureSize = 200f;
    private static Paint measurePaint;

    /**
     * Histogram of measured emoji widths at the measuring text size, indexed by whole-pixel width;
     * widths must stay below its 2000 slots.
     */
    private static int[] allWidths = new int[2000];
    /**
     * Set only below KitKat: whether a marker width was found, and that width, which
     * isEmojiRenderable then rejects.
     */
    private static boolean hasNonRenderableWidth = false;
    private static int nonRenderableWidth;

    static
    {
        if (measurePaint == null)
        {
            measurePaint = new Paint();
            measurePaint.setTextSize(targetMeasureSize);
        }
    }

    /**
     * Order matters: createEmoView loads the keyboard, the frequently used list and the empty
     * strip container that the background task fills, so the task starts last.
     */
    public EmoViewCreator(Context context, Customization custom, int emoOnlyViewWidth, int emoOnlyViewHeight)
    {
        this.context = context;

        if (emosMap == null) emosMap = new ConcurrentHashMap<>();
        emoView = createEmoView(context, custom, emoOnlyViewWidth, emoOnlyViewHeight);

        // kreni async da punis slike emojija
        fillEmoImageViewsAsyncTask = new FillEmoImageViewsAsyncTask();
        fillEmoImageViewsAsyncTask.execute(custom);
    }

    public void resizeEmoView(int newWidth, int newHeight)
    {
        // Cell edge recomputed as in createEmoOnlyView; shown strips are rescaled below rather
        // than redrawn, apart from the frequently used one.
        fieldSize = newHeight / 5;
        fieldSize /= GfxUtils.density;
        emoView.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
        HorizontalScrollView scrollView = (HorizontalScrollView)emoView.findViewById(R.id.emo_horizontal_scroll_view);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));
        // The delete key is one field, as when the view is built.
        emoView.findViewById(R.id.emo_delete_key_imageview).setLayoutParams(
                new FrameLayout.LayoutParams((int)(fieldSize*GfxUtils.density), (int)(fieldSize*GfxUtils.density), Gravity.RIGHT | Gravity.TOP));

        emoMaxSize = findEmoMaxSize(emoKeyboard);

        int finalHeight = fieldSize * 5;
        float ratio;
        Rect drawnRect;

        // Only once the first strip has arrived: the frequently used list is reloaded and its
        // bitmap rebuilt at the new font size, then each strip gets the new height in pixels with
        // its width taken from its drawable bounds' aspect ratio. Slot 0 of imageViewForGroup is
        // this same view, so the loop sizes it again.
        if (frequentlyUsedIV != null)
        {
            drawnRect = frequentlyUsedIV.getDrawable().copyBounds();
            ratio = (float)drawnRect.width() / (float)drawnRect.height();

            // update-uj bitmape zbog nove fontsize
            frequentlyUsedEmojis.load(context, emoKeyboard);
            // Only logs, leaving the old bitmap, while the background task is still drawing.
            updateFrequentlyUsedEmos(Customization.getInstance(context));

            frequentlyUsedIV.setLayoutParams(new LinearLayout.LayoutParams((int)(finalHeight*ratio*GfxUtils.density), (int)(finalHeight*GfxUtils.density)));

            if (imageViewForGroup != null)
            {
                for (ImageView iv : imageViewForGroup)
                {
                    if (iv != null && iv.getDrawable() != null)
                    {
                        drawnRect = iv.getDrawable().copyBounds();
                        ratio = (float)drawnRect.width() / (float)drawnRect.height();
                        iv.setLayoutParams(new LinearLayout.LayoutParams((int)(finalHeight*ratio*GfxUtils.density), (int)(finalHeight*GfxUtils.density)));
                    }
                }
            }
        }
    }

    private FrameLayout createEmoView(Context context, Customization custom, int emoOnlyViewWidth, int emoOnlyViewHeight)
    {
        FrameLayout emoView = new FrameLayout(context);

        // emoji view
        HorizontalScrollView emoOnlyView = createEmoOnlyView(context, emoOnlyViewWidth, emoOnlyViewHeight, custom);
        emoView.addView(emoOnlyView);

        // delete key
        ImageView emoDeleteIV = new ImageView(context);
        // createEmoOnlyView has already set fieldSize, which makes this key one cell square.
        emoDeleteIV.setLayoutParams(new FrameLayout.LayoutParams((int)(fieldSize*GfxUtils.density), (int)(fieldSize*GfxUtils.density), Gravity.RIGHT | Gravity.TOP));
        emoDeleteIV.setId(R.id.emo_delete_key_imageview);
        emoDeleteIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        emoDeleteIV.setImageResource(R.drawable.symbol_delete);
        emoDeleteIV.setColorFilter(custom.selectedTextColor, PorterDuff.Mode.SRC_IN);
        emoView.addView(emoDeleteIV);

        // postavi background
        updateEmoViewBackground(emoView, custom);

        return emoView;
    }

    public void updateEmoViewBackground(FrameLayout emoView, Customization custom)
    {
        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the current padding is saved and put back.
        if (custom.backgroundEmoticonsRes > 0)
        {
            int paddingBottom = emoView.getPaddingBottom();
            int paddingTop = emoView.getPaddingTop();
            int paddingRight = emoView.getPaddingRight();
            int paddingLeft = emoView.getPaddingLeft();
            emoView.setBackgroundResource(custom.backgroundEmoticonsRes);
            emoView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        else emoView.setBackgroundColor(custom.backgroundEmoticonsColor);
    }

    private HorizontalScrollView createEmoOnlyView(Context context, int width, int height, Customization custom)
    {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setId(R.id.emo_horizontal_scroll_view);
        horizontalScrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);

        // Must be set here, before createEmoView sizes the delete key and before the task draws
        // any strip.
        fieldSize = height / 5;
        fieldSize /= GfxUtils.density;
        emoKeyboard = EmoXmlParser.getEmoKeyboardFromFile(context, "keyboard_emo.xml");
        // The marker width is recomputed on each build, but hasNonRenderableWidth, being static,
        // stays true once set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            nonRenderableWidth = getNonRenderableWidth(emoKeyboard);
            if (nonRenderableWidth > 0) hasNonRenderableWidth = true;
        }

        frequentlyUsedEmojis = FrequentlyUsedEmojis.getInstance();
        frequentlyUsedEmojis.load(context, emoKeyboard);
        horizontalScrollView.addView(createEmoImageViewContainer(context, emoKeyboard, custom));

        return horizontalScrollView;
    }

    private LinearLayout createEmoImageViewContainer(Context context, EmoKeyboard emoKeyboard, Customization custom)
    {
        emoImageViewContainer = new LinearLayout(context);
        emoImageViewContainer.setOrientation(LinearLayout.HORIZONTAL);
        emoImageViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        currentGroupStartX = 0;
        // One slot per keyboard group: the frequently used strip takes slot 0 and groups 1 onward
        // theirs, matching the strips the task publishes.
        imageViewForGroup = new ImageView[emoKeyboard.emoGroups.length];

        return emoImageViewContainer;
    }

    /**
     * Draws one group as fieldSize-wide columns: row 0 holds the label, rows 1 to 4 the emojis,
     * filled top to bottom then left to right, each recorded in emosMap under its global column.
     * Groups other than the frequently used one get a blank leading column. Unrenderable emojis
     * are skipped, so the strip is cropped to the columns used and currentGroupStartX advances by
     * that count.
     */
    private Bitmap createBitmapForGroup(EmoKeyboard.EmoGroup emoGroup, Customization custom)
    {
        int currentX = 0;
        int currentY = 0;

        int totalWidth = 0;
        int totalHeight = fieldSize * 5;

        if (!emoGroup.isFrequentlyUsedGroup()) totalWidth += fieldSize;
        else currentGroupStartX = 0;

        String emoGroupName = emoGroup.name;

        // nadji bre velicinu za ovu emoGrupu
        int numOfEmosInGroup = emoGroup.emos.length;
        // Columns round up: 10 emojis in 4 rows need 10/4 = 2 plus one for the remainder, 3
        // columns; an ordinary group adds its blank column, so 4 cells wide.
        int numOfColumnsInGroup = numOfEmosInGroup / NUM_OF_EMO_ROWS;
        if (numOfEmosInGroup % NUM_OF_EMO_ROWS != 0) numOfColumnsInGroup++;
        totalWidth += fieldSize * numOfColumnsInGroup;

        Bitmap emoGroupBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        emoGroupBitmap.eraseColor(custom.backgroundEmoticonsColor);
        Canvas emoCanvas = new Canvas(emoGroupBitmap);

        float groupNameFontSize = emoMaxSize/2;
        float fontSize = emoMaxSize*9/10;

        Paint groupNamePaint = new Paint();
        groupNamePaint.setAntiAlias(true);
        groupNamePaint.setSubpixelText(true);
        groupNamePaint.setColor(custom.selectedTextColor);
        groupNamePaint.setTextSize(groupNameFontSize);
        groupNamePaint.setTextAlign(Paint.Align.LEFT);

        Paint emoPaint = new Paint();
        emoPaint.setAntiAlias(true);
        emoPaint.setSubpixelText(true);
        emoPaint.setColor(custom.selectedTextColor);
        emoPaint.setTextSize(fontSize);
        emoPaint.setTextAlign(Paint.Align.CENTER);

        String emojiString;

        // Label and emojis start one column in for ordinary groups, leaving column 0 blank; the
        // label baseline sits one font size below the top.
        if (!emoGroup.isFrequentlyUsedGroup()) currentX++;
        emoCanvas.drawText(custom.tags.get(emoGroupName), currentX*fieldSize+fontSize/2.f, currentY*fieldSize+fontSize, groupNamePaint);
        currentY = 1;

        // ako je top rated, dohvati top iz helpera
        String[] topEmos;
        // The frequently used group draws the helper's current top list, whose length replaces the
        // group's own emoji count for the loop.
        if (emoGroupName.equalsIgnoreCase("Frequently Used"))
        {
            topEmos = frequentlyUsedEmojis.getTopEmos();
            numOfEmosInGroup = topEmos.length;
        }
        else topEmos = new String[0];

        for (int j = 0; j < numOfEmosInGroup; j++)
        {
            // za top rated, emoji string se nalazi u nizu topEmos
            if (emoGroupName.equalsIgnoreCase("Frequently Used")) emojiString = topEmos[j];
            else emojiString = getEmojiString(emoGroupName, emoGroup.emos[j]);

            // Empty strings, from unrenderable or unsupported emojis, take no cell.
            if (emojiString.length() > 0)
            {
                // Row 5 would be past the strip, so wrap to row 1 of the next column.
                if (currentY > NUM_OF_EMO_ROWS)
                {
                    currentX++;
                    currentY = 1;
                }

                emoCanvas.drawText(emojiString, currentX*fieldSize+fieldSize/2, currentY*fieldSize+fontSize, emoPaint);

                int keyX = currentGroupStartX+currentX;
                Point keyPoint = new Point(keyX, currentY);
                emosMap.put(keyPoint, emojiString);
                currentY++;
            }
        }
        // currentX becomes the number of columns used: 9 drawn emojis in an ordinary group end in
        // column 3, giving 4. The cap keeps the crop inside the bitmap, as Bitmap.createBitmap
        // requires.
        currentX++;
        int newWidth = currentX*fieldSize;
        if (newWidth > emoGroupBitmap.getWidth()) newWidth = emoGroupBitmap.getWidth();
        emoGroupBitmap = Bitmap.createBitmap(emoGroupBitmap, 0, 0, newWidth, emoGroupBitmap.getHeight());
        currentGroupStartX+=currentX;

        return emoGroupBitmap;
    }

    // update iv koji sadrzi frequently used emojije
    public void updateFrequentlyUsedEmos(Customization custom)
    {
        if (!isFillingEmoImages && frequentlyUsedIV != null)
            frequentlyUsedIV.setImageBitmap(createBitmapForGroup(emoKeyboard.emoGroups[0], custom));
        else Log.i(LOG_TAG, "Nema ga freq used iv!");
    }

    /**
     * Turns an entry's hex code points into text, or an empty string when it is not drawable. A
     * second code point is added only for Square Button from Lollipop and Travel and Places from
     * Marshmallow; any other two-code-point entry yields an empty string. A malformed hex field
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static String getEmojiString(String emoGroupName, EmoKeyboard.Emo emoObj)
    {
        int codePoint1 = Integer.parseInt(emoObj.hex1, 16);
        StringBuffer sb = new StringBuffer();
        sb.append(Character.toChars(codePoint1));

        String emojiString = "";
        if (emoObj.hex2.length() == 0)
        {
            emojiString = sb.toString();
            if (!isEmojiRenderable(emojiString)) emojiString = "";
        }
        else if (
                (emoGroupName.equalsIgnoreCase("Square Button") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ||
                (emoGroupName.equalsIgnoreCase("Travel and Places") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            int codePoint2 = Integer.parseInt(emoObj.hex2, 16);
            sb.append(Character.toChars(codePoint2));
            emojiString = sb.toString();
            if (!isEmojiRenderable(emojiString)) emojiString = "";
        }

        return emojiString;
    }

    /**
     * Coordinates are pixels within the strip row; dividing by the cell size in pixels gives the
     * grid cell. Example: fieldSize 40 at density 2 is 80 px, so a touch at (250, 170) is cell (3,
     * 2). Label row, blank leading columns and gaps are not in the map and return an empty string.
     */
    public String getClickedEmoString(final float xClicked, final float yClicked)
    {
        // vrati mu emoji
        float finalFieldSize = fieldSize * GfxUtils.density;
        int xKey = (int)(xClicked / finalFieldSize);
        int yKey = (int)(yClicked / finalFieldSize);

        // uzmi sta je to kliknuto
        Point clickedKey = new Point(xKey, yKey);
        String resultString = emosMap.get(clickedKey);
        if (resultString == null) resultString = "";

        return resultString;
    }

    private class FillEmoImageViewsAsyncTask extends AsyncTask<Customization, Bitmap, Long>
    {
        @Override
        protected Long doInBackground(Customization... customizations)
        {
            // Strips are drawn frequently used first, then groups 1 onward, each published on
            // completion; the column counter is reset so map keys start at column 0.
            isFillingEmoImages = true;

            // Needed before any strip is drawn, since it sets the font sizes.
            emoMaxSize = findEmoMaxSize(emoKeyboard);
            emoImageViewsAsyncCounter = 0;
            currentGroupStartX = 0;
            Bitmap bitmap = createBitmapForGroup(frequentlyUsedEmojis.frequentlyUsedGroup, customizations[0]);
            publishProgress(bitmap);

            for (int k = 1; k < emoKeyboard.emoGroups.length; k++)
            {
                bitmap = createBitmapForGroup(emoKeyboard.emoGroups[k], customizations[0]);
                emoImageViewsAsyncCounter = k;
                publishProgress(bitmap);
            }

            isFillingEmoImages = false;
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmaps)
        {
            // Updates arrive in the order the strips were drawn, while the background counter may
            // have moved on, so the strips already added give this one's group. Group 0 means
            // the frequently used strip; it is also kept in its own field so it can be rebuilt
            // later.
            int groupIndex = emoImageViewContainer.getChildCount();
            if (groupIndex == 0)
            {
                // ovo je frequently used
                frequentlyUsedIV = new ImageView(context);
                frequentlyUsedIV.setImageBitmap(bitmaps[0]);
                frequentlyUsedIV.setLayoutParams(new LinearLayout.LayoutParams((int)(bitmaps[0].getWidth()*GfxUtils.density), (int)(bitmaps[0].getHeight()*GfxUtils.density)));
                imageViewForGroup[0] = frequentlyUsedIV;
                emoImageViewContainer.addView(frequentlyUsedIV);
            }
            else
            {
                // dodaj u niz
                imageViewForGroup[groupIndex] = new ImageView(context);
                imageViewForGroup[groupIndex].setImageBitmap(bitmaps[0]);
                imageViewForGroup[groupIndex].setLayoutParams(new LinearLayout.LayoutParams((int)(bitmaps[0].getWidth()*GfxUtils.density), (int)(bitmaps[0].getHeight()*GfxUtils.density)));
                emoImageViewContainer.addView(imageViewForGroup[groupIndex]);
            }
        }

        @Override
        protected void onPostExecute(Long result) {}
    }

    /**
     * Starts at 120 and keeps the smallest font size at which one of the first ten emojis of group
     * 1 fits a cell; if all are empty it stays 120. Group 1 must hold at least ten emojis.
     */
    private int findEmoMaxSize(EmoKeyboard emoKeyboard)
    {
        Paint tempPaint = new Paint();
        int smallest = 120;

        // mora da se utvrdi koja je min velicina fonta od emotikona tako da svi mogu da se ucrtaju
        for (int j = 0; j < 10; j++)
        {
            String s = getEmojiString(emoKeyboard.emoGroups[1].name, emoKeyboard.emoGroups[1].emos[j]);
            if (s != null && s.length() > 0)
            {
                int maxSize = GfxUtils.findMaxFontSizeToFit(s, fieldSize, fieldSize, tempPaint);
                if (maxSize < smallest) smallest = maxSize;
            }
        }

        return smallest;
    }

    /**
     * Measures every emoji at the measuring size, counts how many share each whole-pixel width,
     * and returns the largest width under 200 shared by more than nine, or 0. Example: if 15
     * measure 112, 12 measure 150 and 30 measure 200, the result is 150, since 200 is not under
     * the target size.
     */
    private static int getNonRenderableWidth(EmoKeyboard emoKeyboard)
    {
        long startTime = System.currentTimeMillis();
        int nonRenderableWidth = 0;
        Arrays.fill(allWidths, 0);
        for (int i = 0; i < emoKeyboard.emoGroups.length; i++)
            for (int j = 0; j < emoKeyboard.emoGroups[i].emos.length; j++)
            {
                String emojiString = EmoViewCreator.getEmojiString(emoKeyboard.emoGroups[i].name, emoKeyboard.emoGroups[i].emos[j]);
                int curWidth = (int)measurePaint.measureText(emojiString);
                allWidths[curWidth]++;
            }

        for (int i=0; i < allWidths.length; i++)
            if (i < targetMeasureSize && allWidths[i] > 9) nonRenderableWidth = i;

        long endTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "getNonRenderableWidths trajao " + (endTime-startTime) + " ms");

        return nonRenderableWidth;
    }

    public static boolean isEmojiRenderable(String emoji)
    {
        boolean isRenderable = true;

        // From Marshmallow Paint.hasGlyph decides; earlier, an emoji measuring exactly the marker
        // width is rejected, and without a marker only a zero or negative width is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) isRenderable = measurePaint.hasGlyph(emoji);
        else if (hasNonRenderableWidth)
        {
            int measureWidth = (int)measurePaint.measureText(emoji);
            if (measureWidth == nonRenderableWidth) isRenderable = false;
        }
        else if (measurePaint.measureText(emoji) <= 0) isRenderable = false;

        return isRenderable;
    }

    FrameLayout getView() { return emoView; }
}
