package app.activity;

public class ToolPanel extends BaseCropFragment {
    public ToolPanel(TabbedContentLayout layout) {
        super(layout);
    }
}
