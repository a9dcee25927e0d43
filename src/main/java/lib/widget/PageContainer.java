/*
 * Turns views added to a ViewPager into its pages. Outside addView calls append to a list, and a
 * private adapter serves that list, attaching each page to the pager when the ViewPager asks for
 * it. The attachingPage flag lets the adapter's own addView pass through to the ViewPager instead
 * of being taken as a new page.
 */
package lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Swipeable pager whose pages are the views added to it with addView, in the order added. Page
 * changes reach the ViewPager.OnPageChangeListener instances added to it.
 */
public class PageContainer extends ViewPager {

    private final ArrayList<View> pages = new ArrayList<>();
    private boolean attachingPage = false;

    private final PagerAdapter pageAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            // A view has at most one parent, so the page is detached from any earlier parent
            // first.
            ViewUtils.removeFromParent(page);
            attachingPage = true;
            try {
                container.addView(page);
            } finally {
                attachingPage = false;
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = pages.indexOf(object);
            // A view no longer in the list reports POSITION_NONE, so the pager destroys it on the
            // next data change.
            return index >= 0 ? index : POSITION_NONE;
        }
    };

    public PageContainer(Context context) {
        this(context, null);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(pageAdapter);
    }

    /**
     * A view added from outside becomes the last page; decor views and the pages the adapter
     * attaches go to the ViewPager itself.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (attachingPage || (params instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) params).isDecor)) {
            super.addView(child, index, params);
            return;
        }
        // The index is ignored and outside views are always appended; notifyDataSetChanged makes
        // the pager pick up the new count.
        pages.add(child);
        pageAdapter.notifyDataSetChanged();
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }
}
