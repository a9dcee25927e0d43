package shape;

/**
 * Tells the layer list of a LayerManager when the objects changed and which row to show. The
 * list shows the objects from the top one down, so row 0 is the last object.
 */
public class PickerAdapter {

    public interface Listener {
        void onListChanged(LayerManager manager);

        void onScrollTo(LayerManager manager, int position);
    }

    private final LayerManager manager;
    private Listener listener;

    public PickerAdapter(LayerManager manager) {
        this.manager = manager;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void refreshList() {
        if (this.listener != null) {
            this.listener.onListChanged(this.manager);
        }
    }

    public void scrollToItem(int position) {
        if (this.listener != null) {
            this.listener.onScrollTo(this.manager, position);
        }
    }
}
