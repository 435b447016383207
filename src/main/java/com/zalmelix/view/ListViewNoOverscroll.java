/*
 * A ListView that draws its selector over its items and turns off overscroll effects through
 * reflection, keeping the default overscroll if that call cannot be made.
 */
package com.zalmelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.lang.reflect.Method;

public class ListViewNoOverscroll extends ListView {
    public ListViewNoOverscroll(Context context) {
        super(context);
        init();
    }

    public ListViewNoOverscroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewNoOverscroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor. getMethod and getField also find public members inherited from
     * View, and any lookup or invoke failure is swallowed, leaving the list usable.
     */
    protected void init() {
        setDrawSelectorOnTop(true);
        try {
            Class<?> clazz = getClass();
            try {
                Method method = clazz.getMethod("setOverScrollMode", int.class);
                method.invoke(this,
                        clazz.getField("OVER_SCROLL_NEVER").get(this));
            } catch (Exception e) {
                //do nothing
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
