/*
 * Builds the PageContainer pager from a context alone, without XML attributes.
 */
package lib.widget;

import android.content.Context;

/**
 * The pager of PageContainer under the name some screens use.
 */
public class PageLayout extends PageContainer {

    public PageLayout(Context context) {
        super(context);
    }
}
