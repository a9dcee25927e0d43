/*
 * RecyclerView adapter that shows a fixed array of letter strings in LetterView cells. Clicks
 * arrive through SelectableAdapter's onItemClick and go to notifyLetterClicked, which calls the
 * registered listener with the tapped letter. setListener has to be called before any letter is
 * clicked. createLayoutManager picks the grid shape from the array length.
 */
package app.grid;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.DrawableIds;
import lib.widget.SelectableAdapter;

public class LetterGridAdapter extends SelectableAdapter {
  private final String[] letters;
  private OnLetterClickListener listener;
  
  public LetterGridAdapter (String[] letters) {
    this.letters = letters;
  }
  
  @Override
  public LetterViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LetterView letterView = new LetterView(context);
    letterView.setBackgroundResource(DrawableIds.letterBackground);
    return (LetterViewHolder)LetterGridAdapter.this.attachListeners(new LetterViewHolder(letterView), true, false, null);
  }

  @Override
  public void onBindViewHolder (RecyclerView.ViewHolder genericHolder, int position) {
    this.bindLetter((LetterViewHolder)genericHolder, position);
  }

  @Override
  public int getItemCount () {
    return letters.length;
  }

  public void bindLetter (LetterViewHolder holder, int position) {
    // A position outside the array binds null, which leaves the cell without a letter and
    // disabled.
    String letter = position >= 0 && position < letters.length ? letters[position] : null;

    holder.letterView.setLetter(letter, false);
    holder.letterView.setEnabled(letter != null);
  }
  
  public void notifyLetterClicked (int position, LetterViewHolder holder) {
    // Same bounds guard as bindLetter; a null letter produces no callback.
    String letter = position >= 0 && position < letters.length ? letters[position] : null;
    if (letter != null) {
      listener.onLetterClicked(this, letter);
    }
  }

  public void setListener (OnLetterClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onItemClick (int position, SelectableViewHolder view) {
    notifyLetterClicked(position, (LetterViewHolder)view);
  }

  public RecyclerView.LayoutManager createLayoutManager (Context context) {
    // With 26 letters item 0 takes all 5 spans of the first row and items 1 to 25 fill five rows
    // of 5, giving 6 rows in total.
    if (letters.length == 26) {
      // The first item fills a whole row, the rest are laid out five per row.
      GridLayoutManager layoutManager = new GridLayoutManager(context, 5);
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize (int position) {
          // Only item 0 is full width.
          return position == 0 ? 5 : 1;
        }

        @Override
        public int getSpanIndex (int position, int spanCount) {
          // Columns are counted from item 1 because item 0 fills its own row: item 1 gives 0, item
          // 5 gives 4, item 6 gives 0 again.
          if (position <= 0) return 0;
          int newPosition = position - 1;
          return newPosition % spanCount; 
        }
      });
      return layoutManager;
    }

    // Any other length uses 6 columns, with every item one span wide.
    return new GridLayoutManager(context, 6);
  }
  
  /**
   * Keeps a typed reference to the LetterView so binding needs no cast on the view.
   */
  public static class LetterViewHolder extends SelectableViewHolder {
    public final LetterView letterView;
    
    public LetterViewHolder (LetterView v) {
      super(v);
      this.letterView = v;
    }
  }
  
  public interface OnLetterClickListener {
    void onLetterClicked (LetterGridAdapter adapter, String letter);
  }
}
