/*
 * Adds nothing beyond passing the tab layout on to BaseCropFragment's constructor.
 */
package app.activity;

/**
 * The editor tab base under the name some tab files give it; it is BaseCropFragment.
 */
public abstract class ToolPanel extends BaseCropFragment {
    public ToolPanel(TabbedContentLayout layout) {
        super(layout);
    }
}
