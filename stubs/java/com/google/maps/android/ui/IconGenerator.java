/*
 * Stand-in for android-maps-utils IconGenerator: draws a content view, measured at its own size,
 * over a background (by default a rounded box in the set colour) into a bitmap for a marker icon.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
    private final Context context;
    private final GradientDrawable defaultBackground = new GradientDrawable();
    private Drawable background = defaultBackground;
    private View contentView;

    public IconGenerator(Context context) {
        this.context = context;
        defaultBackground.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        defaultBackground.setColor(Color.WHITE);
    }

    /** Colours the default background. */
    public void setColor(int color) {
        defaultBackground.setColor(color);
    }

    /** The drawable behind the content; null draws none. */
    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon() {
        View content = contentView != null ? contentView : new TextView(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(unspecified, unspecified);
        int width = Math.max(1, content.getMeasuredWidth());
        int height = Math.max(1, content.getMeasuredHeight());
        content.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        content.draw(canvas);
        return bitmap;
    }
}
