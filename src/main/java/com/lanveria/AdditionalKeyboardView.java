/*
 * Builds and places a popup strip that shows a pressed key's alternate characters, and maps a
 * horizontal touch position back to one of them. A FrameLayout holds a stretched background image
 * with a horizontal LinearLayout row drawn over it. updateViewForKey refills that row, sizes and
 * places the popup from the pressed key's geometry, and stores each alternate's right edge in
 * keyEndX as a fraction of screen width. getKeyPosition reads only those fractions, so it needs
 * updateViewForKey to have run with a non-empty key array first.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.Keyboard.Key;

public class AdditionalKeyboardView {
    public final static String LOG_TAG = "AdditionalKeyboardView";

    public static final String ADDITIONAL_VIEW_TAG = "additionalViewTag";
    private FrameLayout additionalView;

    private int viewWidth;//px
    private int viewHeight;//px
    private int viewPosX;//px
    private int viewPosY;//px

    /**
     * Right edge of each alternate key as a fraction of screen width, in row order, so values rise
     * from first to last; stays null until an update with keys.
     */
    private float[] keyEndX;

    public AdditionalKeyboardView(Context ctx, Customization customization) {
        additionalView = createEmptyView(ctx, customization);
    }

    /**
     * The background is added before the row so the row draws on top; both children get ids
     * because updateViewForKey finds them by id on every call.
     */
    private FrameLayout createEmptyView(Context ctx, Customization customization) {
        FrameLayout emptyView = new FrameLayout(ctx);

        ImageView iv = new ImageView(ctx);
        iv.setId(R.id.additional_keyboard_background);
        iv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        emptyView.addView(iv);

        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setId(R.id.additional_keyboard_view);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        emptyView.addView(linearLayout);

        return emptyView;
    }

    public void updateViewForKey(Context ctx, View pressedKeyView, Keyboard.Key[] additionalKeys, boolean isShiftSelected, Customization customization) {
        if (additionalView == null) {
            additionalView = createEmptyView(ctx, customization);
        }

        ((ImageView) additionalView.findViewById(R.id.additional_keyboard_background)).setImageResource(customization.additionalKeysSpecialBgRes);
        ((ImageView) additionalView.findViewById(R.id.additional_keyboard_background)).setColorFilter(customization.specialColor, Mode.SRC_IN);

        LinearLayout additionalLinearLayout = (LinearLayout) additionalView.findViewById(R.id.additional_keyboard_view);
        additionalLinearLayout.removeAllViews();

        // Position is taken relative to the key's parent's parent: the parent's offset plus the
        // key's offset inside it.
        int pressedKeyPosX = ((View) (pressedKeyView.getParent())).getLeft() + pressedKeyView.getLeft();
        int pressedKeyPosY = ((View) (pressedKeyView.getParent())).getTop() + pressedKeyView.getTop();
        int pressedKeyWidth = pressedKeyView.getWidth();
        int pressedKeyHeight = pressedKeyView.getHeight();
        MarginLayoutParams pressedKeyParams = (MarginLayoutParams) pressedKeyView.getLayoutParams();

        // With null or no keys the row is only emptied, and the size and position fields from the
        // previous call feed the layout params below.
        if ((additionalKeys != null) && (additionalKeys.length > 0)) {
            int numOfAdditionalKeys = additionalKeys.length;

            keyEndX = new float[numOfAdditionalKeys];

            additionalView.setVisibility(View.VISIBLE);

            float sumOfSizes = 0;
            for (Key k : additionalKeys) {
                sumOfSizes += k.size;
            }

            // The popup spans the summed size units in pressed-key widths, e.g. key width 100px
            // and sizes 1, 1 and 1.5 give 350px.
            viewWidth = (int) (pressedKeyWidth * sumOfSizes);
            viewHeight = pressedKeyHeight;

            // Centred over the pressed key, then clamped to the screen, e.g. key at x=20 and width
            // 100 gives 20+50-175=-105, clamped to 0.
            viewPosX = pressedKeyPosX + pressedKeyWidth / 2 - viewWidth / 2;
            if (viewPosX < 0) {
                viewPosX = 0;
            }
            // Runs after the left clamp, so a popup wider than the screen ends up with a negative
            // x.
            if ((viewPosX + viewWidth) > GfxUtils.screenWidth) {
                viewPosX = GfxUtils.screenWidth - viewWidth;
            }
            // Sits exactly one key height above the pressed key.
            viewPosY = pressedKeyPosY - pressedKeyHeight;

            additionalLinearLayout.removeAllViews();
            additionalLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            additionalLinearLayout.setVisibility(View.VISIBLE);

            float sizesUpToKey = 0;
            for (int i = 0; i < numOfAdditionalKeys; i++) {
                // Width and weight both come from the key's size, so the row splits its width in
                // proportion to the sizes.
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams((int) (pressedKeyWidth * additionalKeys[i].size), pressedKeyHeight, additionalKeys[i].size);
                FrameLayout.LayoutParams bgIvParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

                FrameLayout oneKeyContainer = new FrameLayout(ctx);

                ImageView bgIv = new ImageView(ctx);
                bgIv.setId(R.id.key_background);
                bgIv.setLayoutParams(bgIvParams);
                bgIv.setScaleType(ImageView.ScaleType.FIT_XY);
                bgIv.setImageResource(customization.keyHighlitedBgRes);
                bgIv.setColorFilter(customization.keyHighlitedBgColor, Mode.DST_IN);

                oneKeyContainer.addView(bgIv);

                TextView oneKey = new TextView(ctx);
                oneKey.setId(R.id.key_foreground);
                oneKey.setLayoutParams(ivParams);
                if (isShiftSelected) {
                    oneKey.setText(additionalKeys[i].upperCase);
                } else {
                    oneKey.setText(additionalKeys[i].lowerCase);
                }
                // Text is 40% of the popup height in pixels, e.g. a 120px row gives 48px text.
                oneKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.4F);
                oneKey.setTextColor(customization.selectedTextColor);
                oneKey.setGravity(Gravity.CENTER);

                oneKeyContainer.addView(oneKey);

                // The Key is stored as the tag so a caller holding the container view can recover
                // which key it shows.
                oneKeyContainer.setTag(additionalKeys[i]);
                oneKeyContainer.setLayoutParams(keyParams);
                additionalLinearLayout.addView(oneKeyContainer);

                // Each key is drawn its size times the pressed key's width wide, so its right edge
                // follows the summed sizes up to it.
                sizesUpToKey += additionalKeys[i].size;
                // Example: viewPosX 0, key width 100, sizes 1 then 1.5 and screen width 1080 give
                // ends 100/1080 ≈ 0.093 and 250/1080 ≈ 0.231.
                keyEndX[i] = (viewPosX + sizesUpToKey * pressedKeyWidth) / GfxUtils.screenWidth;
            }
        }

        // The left and right margins together with the width fill the screen width; the bottom
        // margin fills what is left of the keyboard height, which is the screen height times the
        // ratio. Both vertical margins are reduced by the pressed key's top and bottom margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        params.setMargins(viewPosX,
                viewPosY - pressedKeyParams.topMargin - pressedKeyParams.bottomMargin,
                GfxUtils.screenWidth - viewPosX - viewWidth,
                (int) (GfxUtils.screenHeight * CustomIME.KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO) - viewPosY - viewHeight - pressedKeyParams.topMargin - pressedKeyParams.bottomMargin);

        additionalView.setLayoutParams(params);
    }

    /**
     * Takes x as a fraction of screen width and returns the index of the first key whose end is at
     * or past it in slot 0, or -1 when x lies left of the popup or past its last key; slot 1
     * always stays -1. With ends 0.093 and 0.231, x=0.15 gives index 1.
     */
    public int[] getKeyPosition(float selectedScreenX) {
        int[] selectedKeyPos = new int[]{-1, -1};

        for (int i = 0; i < keyEndX.length; i++) {
            if (selectedScreenX <= keyEndX[i]) {
                selectedKeyPos[0] = i;
                break;
            }
        }
        if (selectedScreenX < ((float) viewPosX) / GfxUtils.screenWidth) {
            selectedKeyPos[0] = -1;
        }

        return selectedKeyPos;
    }

    public FrameLayout getView() {
        return additionalView;
    }
}
