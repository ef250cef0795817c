/*
 * Replacement for BottomBar (com.roughike.bottombar): a row of tabs read from an xml resource
 * (<tab> or <item> elements with id, title and icon, with or without the android: namespace),
 * one selected at a time, reporting the selected tab id to an OnTabSelectListener.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    private final List<TextView> tabs = new ArrayList<>();
    private int selectedId = NO_ID;
    private OnTabSelectListener listener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Rebuilds the tabs from the resource. The first tab is selected without telling the listener.
     */
    public void setItems(@XmlRes int xmlRes) {
        removeAllViews();
        tabs.clear();
        selectedId = NO_ID;
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG
                        && ("tab".equals(parser.getName()) || "item".equals(parser.getName()))) {
                    addTab(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the tabs of resource " + xmlRes, e);
        } finally {
            parser.close();
        }
        if (!tabs.isEmpty()) select(tabs.get(0).getId(), false);
    }

    private void addTab(XmlResourceParser parser) {
        TextView tab = new TextView(getContext());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            int res = parser.getAttributeResourceValue(i, 0);
            if ("id".equals(name)) {
                tab.setId(res);
            } else if ("title".equals(name)) {
                if (res != 0) tab.setText(res);
                else tab.setText(parser.getAttributeValue(i));
            } else if ("icon".equals(name) && res != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
            }
        }
        int pad = Math.round(6 * getResources().getDisplayMetrics().density);
        tab.setPadding(pad, pad, pad, pad);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        tab.setOnClickListener(v -> select(v.getId(), true));
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tabs.add(tab);
    }

    /**
     * Selects the tab; the listener hears of it when the selection changes.
     */
    public void selectTabWithId(@IdRes int tabId) {
        select(tabId, true);
    }

    /**
     * The listener is told at once of the tab selected now.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && selectedId != NO_ID) listener.onTabSelected(selectedId);
    }

    private void select(int tabId, boolean notify) {
        boolean found = false;
        for (TextView tab : tabs) found |= tab.getId() == tabId;
        if (!found) return;
        boolean changed = tabId != selectedId;
        selectedId = tabId;
        for (TextView tab : tabs) {
            boolean on = tab.getId() == tabId;
            tab.setSelected(on);
            tab.setAlpha(on ? 1f : 0.55f);
        }
        if (changed && notify && listener != null) listener.onTabSelected(tabId);
    }
}
