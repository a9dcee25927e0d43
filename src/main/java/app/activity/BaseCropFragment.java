package app.activity;

public abstract class BaseCropFragment {
    public BaseCropFragment(TabbedContentLayout layout) {
    }
}
