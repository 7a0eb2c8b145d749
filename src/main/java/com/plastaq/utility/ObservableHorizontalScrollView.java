/*
 * Lets another object follow horizontal scrolling: after the view has scrolled itself,
 * onScrollChanged hands the view and its new and old offsets to the one listener set through
 * setScrollListener.
 */
package com.plastaq.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that passes each scroll on to its ScrollListener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollListener {
        void onScrollChanged(HorizontalScrollView horizontalScrollView, int l, int t, int oldLeft, int oldTop);
    }

    private ScrollListener scrollListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldLeft, int oldTop) {
        super.onScrollChanged(l, t, oldLeft, oldTop);

        // Until a listener is set, scrolling works as usual and nothing is passed on; setting
        // another listener replaces the first.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldLeft, oldTop);
        }
    }
}
