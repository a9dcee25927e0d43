/*
 * Robolectric test that places a FilterPanelBar on a plain activity, feeds it real filters from
 * the registries, and checks which parameter panel it shows, how it handles picker results and
 * that it hides. A recording ChangeListener stores every onChanged flag, so the test can count
 * notifications and see whether each one was committed. shown() walks the frame that is the bar's
 * first child and returns the single visible panel holder. The number formats are applied first,
 * as the app's screens do before panels render numbers.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import filter.BaseFilter;
import filter.ChoiceParameter;
import filter.FilterFactory;
import filter.UriParameter;

/**
 * The filter bar shows each parameter type in its panel and hands a change to its listener: a
 * choice through its option list, an image through the picker's result (request 2030).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPanelBarTest {

    /**
     * A linear search by getName; a missing filter fails the test with an AssertionError that
     * names it, instead of returning null.
     */
    private static BaseFilter find(BaseFilter[] list, String name) {
        for (BaseFilter f : list) {
            if (f.getName().equals(name)) return f;
        }
        throw new AssertionError("no filter " + name);
    }

    private static BaseHolder shown(FilterPanelBar bar) {
        ViewGroup frame = (ViewGroup) bar.getChildAt(0);
        BaseHolder found = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                // Fails if two holders are visible at once; returns null when none is visible.
                assertTrue("one panel at a time", found == null);
                found = (BaseHolder) v;
            }
        }
        return found;
    }

    @Test
    public void eachParameterTypeHasItsPanel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The number formats, as the program's activities set them when they start.
        app.storage.Formats.applyLocale("en");
        final ArrayList<Boolean> changes = new ArrayList<>();
        FilterPanelBar bar = new FilterPanelBar(activity, new FilterPanelBar.ChangeListener() {
            @Override
            public void onChanged(boolean committed) {
                changes.add(committed);
            }

            @Override
            public void onChangedWithFlag(boolean value, boolean fromUser) {
            }
        });
        BaseFilter lens = find(imagefilter.FilterRegistry.createFilters(activity), "LensCorrectionFilter");
        bar.showItems("Filter.Correction", lens, true);
        assertEquals(View.VISIBLE, bar.getVisibility());

        BaseHolder holder = shown(bar);
        assertTrue(holder instanceof SliderItem);
        // The first panel shown is the slider for parameter 0, headed by that parameter's label.
        assertEquals(lens.getParameter(0).getLabel(), holder.getHeaderView().getText().toString());

        // The next button (the bar's second child) shows the choice of the scale mode.
        bar.getChildAt(1).performClick();
        holder = shown(bar);
        assertTrue(holder instanceof SelectiveColorPreference);
        ChoiceParameter mode = (ChoiceParameter) lens.getParameter(1);
        // The choice panel's second child holds the options, and its first entry must read as the
        // first option's label.
        assertEquals(mode.getOptions()[0].label, ((TextView) ((ViewGroup) holder.getChildAt(1)).getChildAt(0)).getText().toString());

        BaseFilter overlay = find(FilterFactory.createFilters(activity, 0), "OverlayFilter");
        bar.showItems("Filter.Effect", overlay, true);
        holder = shown(bar);
        assertTrue(holder instanceof CoordinatePreference);
        UriParameter image = (UriParameter) overlay.getParameter(0);
        // The overlay image starts at its default, and the results below must leave it there until
        // a matching, successful result arrives.
        assertTrue(image.isDefault());

        // Another request is not the picker's; a cancelled pick changes nothing.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Request 1234 is not the picker's, so this OK result, data included, must be ignored.
        bar.onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(picked));
        // A cancelled result with a null Intent must pass without error and without touching the
        // parameter.
        bar.onActivityResult(2030, Activity.RESULT_CANCELED, null);
        assertTrue(image.isDefault());
        assertTrue(changes.isEmpty());

        bar.onActivityResult(2030, Activity.RESULT_OK, new Intent().setData(picked));
        // Only the picker's request combined with RESULT_OK stores the picked URI on the
        // parameter.
        assertEquals(picked, image.getUri());
        // A new image renders fully (apply() is false for an image).
        assertEquals(1, changes.size());
        assertFalse(changes.get(0));

        bar.hidePanels();
        // hidePanels makes the whole bar GONE, not merely INVISIBLE.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
