/*
 * Stacks a TabLayout over a divider and shows each tab as an upper-cased custom text view.
 * Selecting a tab reports its position and original text to every registered text listener, and
 * once linked with setupWithPager it also moves the page container, while the container's scroll
 * events move the tab indicator back. In auto mode the tabs become scrollable and onMeasure widens
 * them in proportion so together they fill the bar when their natural widths fall short.
 */
package lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import app.resources.ThemeAttrs;
import util.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class TabBarLayout extends LinearLayout {
    /**
     * Turns a tab selection into a page change; unselect and reselect do nothing.
     */
    public static class PagerTabSelectedListener implements TabLayout.OnTabSelectedListener {private final boolean smoothScroll;

        private final PageContainer pager;

        public PagerTabSelectedListener(PageContainer pager, boolean smoothScroll) {
            this.pager = pager;
            this.smoothScroll = smoothScroll;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            pager.setCurrentItem(tab.getPosition(), smoothScroll);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    public static class TabLayoutPageChangeListener implements PageContainer.OnPageChangeListener {

		/**
		 * Weak, so the pager holding this listener does not keep the TabLayout alive; once it is
		 * gone the callbacks do nothing.
		 */
		private final WeakReference<TabLayout> tabLayoutRef;
		private int currentState;
		/**
		 * The state before currentState; the choices below depend on the transition, not just the
		 * current state.
		 */
		private int previousState;

		public TabLayoutPageChangeListener(TabLayout tabLayout) {
			tabLayoutRef = new WeakReference<TabLayout>(tabLayout);
		}

		// Scroll states: 0 idle, 1 dragging, 2 settling
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			TabLayout tabLayout = tabLayoutRef.get();
			if (tabLayout != null) {
				// Only update the text selection if we're not settling, or we are settling after
				// being dragged
				boolean updateText = (currentState != 2) ||
						(previousState == 1);
				// Update the indicator if we're not settling after being idle
				boolean updateIndicator = !(currentState == 2
						&& previousState == 0);
				// positionOffset moves the indicator part way between tabs as the page is dragged.
				tabLayout.setScrollPosition(position, positionOffset, updateText, updateIndicator);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Kept before overwriting so settling can be told apart as following a drag or
			// following idle.
			previousState = currentState;
			currentState = state;
		}

		@Override
		public void onPageSelected(int position) {
			TabLayout tabLayout = tabLayoutRef.get();
			// Skips positions that already hold the selected tab or have no tab.
			if (tabLayout != null && tabLayout.getSelectedTabPosition() != position
					&& position < tabLayout.getTabCount()) {
				// Select the tab, only updating the indicator if we're not being dragged/settled
				boolean updateIndicator = currentState == 0
						|| (currentState == 2
						&& previousState == 0);
				tabLayout.selectTab(tabLayout.getTabAt(position),
						updateIndicator);
			}
		}

		/**
		 * Reset the scroll state to idle.
		 */
		void reset() {
			previousState = currentState = 0;
		}
	}

    public interface OnTabTextListener {
        void onTabText(int position, String text);
    }

    private final TabLayout tabLayout;
    private boolean autoMode = false;

    private PageContainer pager = null;
    private PagerTabSelectedListener tabSelectedListener;

    /**
     * Created on the first link and reused for later pagers.
     */
    private TabLayoutPageChangeListener pageChangeListener;
    /**
     * Created on the first add; while null, no text listener is called.
     */
    private ArrayList tabTextListeners;

    public TabBarLayout(Context context) {
        this(context, null);
    }

    public TabBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(0, 0, 0, 0);

        tabLayout = new TabLayout(context);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab e) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab e) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab e) {
                // Each listener gets the tab's plain text from configureTab, not the upper-cased
                // label.
                if (tabTextListeners != null) {
                    Iterator itr = tabTextListeners.iterator();
                    while (itr.hasNext()) {
                        OnTabTextListener listener = (OnTabTextListener) itr.next();
                        try {
                            CharSequence seq = e.getText();
                            listener.onTabText(e.getPosition(),
                                    seq != null ? seq.toString() : null);
                        } catch (Exception ex) {
                            log.Log2.logException(ex);
                        }
                    }
                }
            }
        });
        addView(tabLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DividerView divider = new DividerView(context);
        divider.setDividerColor(ResourceUtils.getThemeColor(context, ThemeAttrs.dividerColor));
        addView(divider);
    }

    private TabLayout.Tab configureTab(Context context, TabLayout.Tab tab, String text) {
        TextView cell = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
        cell.setSingleLine(true);
        // Locale.US keeps the upper-casing the same under every device locale; null text shows as
        // empty.
        cell.setText(text != null ? text.toUpperCase(Locale.US) : "");
        // Copies the TabLayout's tab text colours so the custom view still changes colour when
        // selected.
        cell.setTextColor(tabLayout.getTabTextColors());
        tab.setCustomView(cell);
        // Stores the original case for the text listeners.
        tab.setText(text);
        return tab;
    }

    public void addTab(String text) {
        tabLayout.addTab(configureTab(getContext(), tabLayout.newTab(), text));
    }

    public void addOnTabTextListener(OnTabTextListener l) {
        if (tabTextListeners == null)
            tabTextListeners = new ArrayList();
        tabTextListeners.add(l);
    }

    public void setOnTabTextListener(OnTabTextListener l) {
        // Adds rather than replaces, so earlier listeners keep being called.
        addOnTabTextListener(l);
    }

    public void setupWithPager(PageContainer container, boolean smoothScroll) {
        // Listeners from an earlier link are removed first so repeated calls do not stack them.
        if (this.pager != null && this.pageChangeListener != null) {
            this.pager.removeOnPageChangeListener(this.pageChangeListener);
        }
        if (this.tabSelectedListener != null) {
            tabLayout.removeOnTabSelectedListener(this.tabSelectedListener);
            this.tabSelectedListener = null;
        }
        if (container != null) {
            this.pager = container;

            if (pageChangeListener == null)
                pageChangeListener = new TabLayoutPageChangeListener(tabLayout);
            // Clears scroll state left from an earlier pager.
            pageChangeListener.reset();
            pager.addOnPageChangeListener(pageChangeListener);

            tabSelectedListener = new PagerTabSelectedListener(pager, smoothScroll);
            tabLayout.addOnTabSelectedListener(tabSelectedListener);

            // Brings the pager to the selected tab without animation, so both start in step.
            pager.setCurrentItem(tabLayout.getSelectedTabPosition(), false);
        } else {
            // A null container only unlinks; the tabs keep their selection.
            this.pager = null;
        }
    }

    public int getSelectedItem() {
        // -1 when no tab is selected.
        return tabLayout.getSelectedTabPosition();
    }

    public int getTabCount() {
        return tabLayout.getTabCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoMode) {
            // Only runs when the TabLayout holds exactly one child and at least one tab; otherwise
            // it measures normally.
            int tabChildCount = tabLayout.getChildCount();
            if (tabChildCount == 1) {
                int itemCount = tabLayout.getTabCount();
                if (itemCount > 0) {
                    int i;
                    try {
                        for (i = 0; i < itemCount; i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            // Minimum widths from an earlier stretch are cleared so the next pass
                            // measures natural widths.
                            tab.view.setMinimumWidth(0);
                        }
                    } catch (Exception ex) {
                        log.Log2.logException(ex);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    int totalWidth = tabLayout.getMeasuredWidth();
                    int realWidth = 0;
                    try {
                        for (i = 0; i < itemCount; i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            realWidth += tab.view.getMeasuredWidth();
                        }
                        // Stretching only fills a shortfall; tabs wider in total stay as measured
                        // and scroll.
                        if (realWidth < totalWidth) {
                            if (realWidth <= 0) {
                                // Guards the division below against zero.
                                realWidth = 1;
                            }
                            // Stretch the tabs proportionally to fill the available width
                            for (i = 0; i < itemCount; i++) {
                                TabLayout.Tab tab = tabLayout.getTabAt(i);
                                View item = tab.view;
                                // Each tab keeps its share of the natural total; e.g. tabs of 100
                                // and 200 in 600 become 200 and 400. Integer division can leave a
                                // few pixels over.
                                item.setMinimumWidth(item.getMeasuredWidth() * totalWidth / realWidth);
                            }
                            // Measures again so the new minimum widths take effect.
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                        // Skips the plain measure below, which would only repeat the work.
                        return;
                    } catch (Exception ex) {
                        // A failure here falls through to one plain measure.
                        log.Log2.logException(ex);
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAutoMode(boolean enabled) {
        if (autoMode != enabled) {
            autoMode = enabled;
            int mode;
            if (autoMode) {
                // Scrollable lets each tab size to its content, which onMeasure then stretches;
                // fixed mode with fill gravity shares the width evenly.
                mode = TabLayout.MODE_SCROLLABLE;
            } else {
                mode = TabLayout.MODE_FIXED;
            }
            tabLayout.setTabMode(mode);
        }
    }

    public void setSelectedItem(int pos) {
        tabLayout.selectTab(tabLayout.getTabAt(pos));
    }

    public void setupWithPageLayout(PageContainer container) {
        // Links without smooth scrolling between pages.
        setupWithPager(container, false);
    }
}
