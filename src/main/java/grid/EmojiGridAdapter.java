/*
 * Feeds a RecyclerView with one cell per emoji, taken from the static category table and flattened
 * into a single list. initialize builds that list and records where each category begins, so
 * category buttons can jump with findCategoryIndex and be highlighted through getSelectedIndex
 * from the saved scroll position. Each cell is a TextView whose click and long-click handlers look
 * up the item at tap time and forward it to the Listener; a tap also records the emoji name as the
 * highlighted one. Set the listener before initialize to receive onLoaded, and call restoreState
 * after initialize, because it clamps against the item count.
 */
package grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iudesk.android.photo.editos.R;

import java.util.ArrayList;

import util.ResourceUtils;

/**
 * The grid of the emoji picker: the emojis of all categories in one list, category after
 * category. A tap hands the emoji to the listener, a long tap too so that it can offer the
 * variants. It keeps the scroll position as the picker's state ("Emoji.States").
 */
public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.Holder> {

    /**
     * Callbacks to the picker screen. All three receive this adapter, so one listener can serve
     * several grids. Nothing is called while no listener is set: taps then neither notify nor
     * change the highlight, and initialize skips onLoaded. A listener attached after initialize
     * never gets onLoaded for the data already loaded.
     */
    public interface Listener {
        /**
         * Called on a tap, after the tapped emoji's name has become the highlighted one, with the
         * item at the cell's current adapter position.
         */
        void onEmojiClicked(EmojiGridAdapter adapter, EmojiItem item);

        /**
         * Called on a long press. The answer goes back to the view, so true consumes the press,
         * while false lets the platform still deliver a plain click when the finger lifts, which
         * then highlights the emoji and calls onEmojiClicked. A long press on its own never
         * changes the highlight.
         */
        boolean onEmojiLongClicked(EmojiGridAdapter adapter, EmojiItem item);

        /**
         * Called at the end of initialize, after the list is filled and notifyDataSetChanged has
         * run, so the listener can scroll or restore state against real positions.
         */
        void onLoaded(EmojiGridAdapter adapter);
    }

    /**
     * A cell is nothing but its TextView; no other views are inflated.
     */
    static class Holder extends RecyclerView.ViewHolder {
        /**
         * The same object as itemView, kept with its own type so binding needs no cast.
         */
        final TextView text;

        /**
         * The TextView serves as the holder's item view.
         */
        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    /**
     * Shared by every adapter, this table fixes the grid order: categories in array order, and
     * items in array order within each one. Counting gives start positions 0, 91 and 134 for the
     * first three categories. Entries in the people category carry a six-entry array, the plain
     * emoji first and then its skin-tone forms; the others pass null. The last category is a fixed
     * list in code. Some emojis appear more than once, such as every entry of the last category
     * and the balloon in both activities and objects; each copy is its own cell, but the highlight
     * goes by name, so all copies light up together.
     */
    private static final EmojiCategory[] CATEGORIES = {
            new EmojiCategory(R.drawable.emoji_cat_smileys, new EmojiItem[]{
                    new EmojiItem("😀", null),
                    new EmojiItem("😃", null),
                    new EmojiItem("😄", null),
                    new EmojiItem("😁", null),
                    new EmojiItem("😆", null),
                    new EmojiItem("😅", null),
                    new EmojiItem("🤣", null),
                    new EmojiItem("😂", null),
                    new EmojiItem("🙂", null),
                    new EmojiItem("🙃", null),
                    new EmojiItem("😉", null),
                    new EmojiItem("😊", null),
                    new EmojiItem("😇", null),
                    new EmojiItem("🥰", null),
                    new EmojiItem("😍", null),
                    new EmojiItem("🤩", null),
                    new EmojiItem("😘", null),
                    new EmojiItem("😗", null),
                    new EmojiItem("😚", null),
                    new EmojiItem("😙", null),
                    new EmojiItem("😋", null),
                    new EmojiItem("😛", null),
                    new EmojiItem("😜", null),
                    new EmojiItem("🤪", null),
                    new EmojiItem("😝", null),
                    new EmojiItem("🤑", null),
                    new EmojiItem("🤗", null),
                    new EmojiItem("🤭", null),
                    new EmojiItem("🤫", null),
                    new EmojiItem("🤔", null),
                    new EmojiItem("🤐", null),
                    new EmojiItem("🤨", null),
                    new EmojiItem("😐", null),
                    new EmojiItem("😑", null),
                    new EmojiItem("😶", null),
                    new EmojiItem("😏", null),
                    new EmojiItem("😒", null),
                    new EmojiItem("🙄", null),
                    new EmojiItem("😬", null),
                    new EmojiItem("😌", null),
                    new EmojiItem("😔", null),
                    new EmojiItem("😪", null),
                    new EmojiItem("🤤", null),
                    new EmojiItem("😴", null),
                    new EmojiItem("😷", null),
                    new EmojiItem("🤒", null),
                    new EmojiItem("🤕", null),
                    new EmojiItem("🤢", null),
                    new EmojiItem("🤮", null),
                    new EmojiItem("🥵", null),
                    new EmojiItem("🥶", null),
                    new EmojiItem("😵", null),
                    new EmojiItem("🤯", null),
                    new EmojiItem("🤠", null),
                    new EmojiItem("🥳", null),
                    new EmojiItem("😎", null),
                    new EmojiItem("🤓", null),
                    new EmojiItem("🧐", null),
                    new EmojiItem("😕", null),
                    new EmojiItem("😟", null),
                    new EmojiItem("🙁", null),
                    new EmojiItem("😮", null),
                    new EmojiItem("😯", null),
                    new EmojiItem("😲", null),
                    new EmojiItem("😳", null),
                    new EmojiItem("🥺", null),
                    new EmojiItem("😦", null),
                    new EmojiItem("😧", null),
                    new EmojiItem("😨", null),
                    new EmojiItem("😰", null),
                    new EmojiItem("😥", null),
                    new EmojiItem("😢", null),
                    new EmojiItem("😭", null),
                    new EmojiItem("😱", null),
                    new EmojiItem("😖", null),
                    new EmojiItem("😣", null),
                    new EmojiItem("😞", null),
                    new EmojiItem("😓", null),
                    new EmojiItem("😩", null),
                    new EmojiItem("😫", null),
                    new EmojiItem("😤", null),
                    new EmojiItem("😡", null),
                    new EmojiItem("😠", null),
                    new EmojiItem("🤬", null),
                    new EmojiItem("😈", null),
                    new EmojiItem("👿", null),
                    new EmojiItem("💀", null),
                    new EmojiItem("👻", null),
                    new EmojiItem("👽", null),
                    new EmojiItem("🤖", null),
                    new EmojiItem("💩", null)}),
            new EmojiCategory(R.drawable.emoji_cat_people, new EmojiItem[]{
                    new EmojiItem("👋", new String[]{"👋", "👋🏻", "👋🏼", "👋🏽", "👋🏾", "👋🏿"}),
                    new EmojiItem("🤚", new String[]{"🤚", "🤚🏻", "🤚🏼", "🤚🏽", "🤚🏾", "🤚🏿"}),
                    new EmojiItem("✋", new String[]{"✋", "✋🏻", "✋🏼", "✋🏽", "✋🏾", "✋🏿"}),
                    new EmojiItem("🖖", new String[]{"🖖", "🖖🏻", "🖖🏼", "🖖🏽", "🖖🏾", "🖖🏿"}),
                    new EmojiItem("👌", new String[]{"👌", "👌🏻", "👌🏼", "👌🏽", "👌🏾", "👌🏿"}),
                    new EmojiItem("✌", new String[]{"✌", "✌🏻", "✌🏼", "✌🏽", "✌🏾", "✌🏿"}),
                    new EmojiItem("🤞", new String[]{"🤞", "🤞🏻", "🤞🏼", "🤞🏽", "🤞🏾", "🤞🏿"}),
                    new EmojiItem("🤟", new String[]{"🤟", "🤟🏻", "🤟🏼", "🤟🏽", "🤟🏾", "🤟🏿"}),
                    new EmojiItem("🤘", new String[]{"🤘", "🤘🏻", "🤘🏼", "🤘🏽", "🤘🏾", "🤘🏿"}),
                    new EmojiItem("🤙", new String[]{"🤙", "🤙🏻", "🤙🏼", "🤙🏽", "🤙🏾", "🤙🏿"}),
                    new EmojiItem("👈", new String[]{"👈", "👈🏻", "👈🏼", "👈🏽", "👈🏾", "👈🏿"}),
                    new EmojiItem("👉", new String[]{"👉", "👉🏻", "👉🏼", "👉🏽", "👉🏾", "👉🏿"}),
                    new EmojiItem("👆", new String[]{"👆", "👆🏻", "👆🏼", "👆🏽", "👆🏾", "👆🏿"}),
                    new EmojiItem("👇", new String[]{"👇", "👇🏻", "👇🏼", "👇🏽", "👇🏾", "👇🏿"}),
                    new EmojiItem("👍", new String[]{"👍", "👍🏻", "👍🏼", "👍🏽", "👍🏾", "👍🏿"}),
                    new EmojiItem("👎", new String[]{"👎", "👎🏻", "👎🏼", "👎🏽", "👎🏾", "👎🏿"}),
                    new EmojiItem("✊", new String[]{"✊", "✊🏻", "✊🏼", "✊🏽", "✊🏾", "✊🏿"}),
                    new EmojiItem("👊", new String[]{"👊", "👊🏻", "👊🏼", "👊🏽", "👊🏾", "👊🏿"}),
                    new EmojiItem("👏", new String[]{"👏", "👏🏻", "👏🏼", "👏🏽", "👏🏾", "👏🏿"}),
                    new EmojiItem("🙌", new String[]{"🙌", "🙌🏻", "🙌🏼", "🙌🏽", "🙌🏾", "🙌🏿"}),
                    new EmojiItem("👐", new String[]{"👐", "👐🏻", "👐🏼", "👐🏽", "👐🏾", "👐🏿"}),
                    new EmojiItem("🙏", new String[]{"🙏", "🙏🏻", "🙏🏼", "🙏🏽", "🙏🏾", "🙏🏿"}),
                    new EmojiItem("💪", new String[]{"💪", "💪🏻", "💪🏼", "💪🏽", "💪🏾", "💪🏿"}),
                    new EmojiItem("👶", new String[]{"👶", "👶🏻", "👶🏼", "👶🏽", "👶🏾", "👶🏿"}),
                    new EmojiItem("👦", new String[]{"👦", "👦🏻", "👦🏼", "👦🏽", "👦🏾", "👦🏿"}),
                    new EmojiItem("👧", new String[]{"👧", "👧🏻", "👧🏼", "👧🏽", "👧🏾", "👧🏿"}),
                    new EmojiItem("👨", new String[]{"👨", "👨🏻", "👨🏼", "👨🏽", "👨🏾", "👨🏿"}),
                    new EmojiItem("👩", new String[]{"👩", "👩🏻", "👩🏼", "👩🏽", "👩🏾", "👩🏿"}),
                    new EmojiItem("👴", new String[]{"👴", "👴🏻", "👴🏼", "👴🏽", "👴🏾", "👴🏿"}),
                    new EmojiItem("👵", new String[]{"👵", "👵🏻", "👵🏼", "👵🏽", "👵🏾", "👵🏿"}),
                    new EmojiItem("👮", new String[]{"👮", "👮🏻", "👮🏼", "👮🏽", "👮🏾", "👮🏿"}),
                    new EmojiItem("👷", new String[]{"👷", "👷🏻", "👷🏼", "👷🏽", "👷🏾", "👷🏿"}),
                    new EmojiItem("💂", new String[]{"💂", "💂🏻", "💂🏼", "💂🏽", "💂🏾", "💂🏿"}),
                    new EmojiItem("🕵", new String[]{"🕵", "🕵🏻", "🕵🏼", "🕵🏽", "🕵🏾", "🕵🏿"}),
                    new EmojiItem("👸", new String[]{"👸", "👸🏻", "👸🏼", "👸🏽", "👸🏾", "👸🏿"}),
                    new EmojiItem("🤴", new String[]{"🤴", "🤴🏻", "🤴🏼", "🤴🏽", "🤴🏾", "🤴🏿"}),
                    new EmojiItem("🎅", new String[]{"🎅", "🎅🏻", "🎅🏼", "🎅🏽", "🎅🏾", "🎅🏿"}),
                    new EmojiItem("🤶", new String[]{"🤶", "🤶🏻", "🤶🏼", "🤶🏽", "🤶🏾", "🤶🏿"}),
                    new EmojiItem("🧙", new String[]{"🧙", "🧙🏻", "🧙🏼", "🧙🏽", "🧙🏾", "🧙🏿"}),
                    new EmojiItem("🧚", new String[]{"🧚", "🧚🏻", "🧚🏼", "🧚🏽", "🧚🏾", "🧚🏿"}),
                    new EmojiItem("🧛", new String[]{"🧛", "🧛🏻", "🧛🏼", "🧛🏽", "🧛🏾", "🧛🏿"}),
                    new EmojiItem("🧜", new String[]{"🧜", "🧜🏻", "🧜🏼", "🧜🏽", "🧜🏾", "🧜🏿"}),
                    new EmojiItem("🧝", new String[]{"🧝", "🧝🏻", "🧝🏼", "🧝🏽", "🧝🏾", "🧝🏿"})}),
            new EmojiCategory(R.drawable.emoji_cat_animals, new EmojiItem[]{
                    new EmojiItem("🐶", null),
                    new EmojiItem("🐱", null),
                    new EmojiItem("🐭", null),
                    new EmojiItem("🐹", null),
                    new EmojiItem("🐰", null),
                    new EmojiItem("🦊", null),
                    new EmojiItem("🐻", null),
                    new EmojiItem("🐼", null),
                    new EmojiItem("🐨", null),
                    new EmojiItem("🐯", null),
                    new EmojiItem("🦁", null),
                    new EmojiItem("🐮", null),
                    new EmojiItem("🐷", null),
                    new EmojiItem("🐸", null),
                    new EmojiItem("🐵", null),
                    new EmojiItem("🐔", null),
                    new EmojiItem("🐧", null),
                    new EmojiItem("🐦", null),
                    new EmojiItem("🐤", null),
                    new EmojiItem("🦆", null),
                    new EmojiItem("🦅", null),
                    new EmojiItem("🦉", null),
                    new EmojiItem("🦇", null),
                    new EmojiItem("🐺", null),
                    new EmojiItem("🐗", null),
                    new EmojiItem("🐴", null),
                    new EmojiItem("🦄", null),
                    new EmojiItem("🐝", null),
                    new EmojiItem("🐛", null),
                    new EmojiItem("🦋", null),
                    new EmojiItem("🐌", null),
                    new EmojiItem("🐞", null),
                    new EmojiItem("🐜", null),
                    new EmojiItem("🐢", null),
                    new EmojiItem("🐍", null),
                    new EmojiItem("🦎", null),
                    new EmojiItem("🐙", null),
                    new EmojiItem("🦑", null),
                    new EmojiItem("🦀", null),
                    new EmojiItem("🐠", null),
                    new EmojiItem("🐟", null),
                    new EmojiItem("🐬", null),
                    new EmojiItem("🐳", null),
                    new EmojiItem("🐋", null),
                    new EmojiItem("🦈", null),
                    new EmojiItem("🐊", null),
                    new EmojiItem("🐅", null),
                    new EmojiItem("🐆", null),
                    new EmojiItem("🦓", null),
                    new EmojiItem("🐘", null),
                    new EmojiItem("🦒", null),
                    new EmojiItem("🐪", null),
                    new EmojiItem("🐄", null),
                    new EmojiItem("🐎", null),
                    new EmojiItem("🐑", null),
                    new EmojiItem("🐐", null),
                    new EmojiItem("🌵", null),
                    new EmojiItem("🌲", null),
                    new EmojiItem("🌳", null),
                    new EmojiItem("🌴", null),
                    new EmojiItem("🌱", null),
                    new EmojiItem("🌿", null),
                    new EmojiItem("🍀", null),
                    new EmojiItem("🍁", null),
                    new EmojiItem("🍂", null),
                    new EmojiItem("🍃", null),
                    new EmojiItem("🌷", null),
                    new EmojiItem("🌹", null),
                    new EmojiItem("🌺", null),
                    new EmojiItem("🌸", null),
                    new EmojiItem("🌼", null),
                    new EmojiItem("🌻", null)}),
            new EmojiCategory(R.drawable.emoji_cat_food, new EmojiItem[]{
                    new EmojiItem("🍏", null),
                    new EmojiItem("🍎", null),
                    new EmojiItem("🍐", null),
                    new EmojiItem("🍊", null),
                    new EmojiItem("🍋", null),
                    new EmojiItem("🍌", null),
                    new EmojiItem("🍉", null),
                    new EmojiItem("🍇", null),
                    new EmojiItem("🍓", null),
                    new EmojiItem("🍈", null),
                    new EmojiItem("🍒", null),
                    new EmojiItem("🍑", null),
                    new EmojiItem("🥭", null),
                    new EmojiItem("🍍", null),
                    new EmojiItem("🥥", null),
                    new EmojiItem("🥝", null),
                    new EmojiItem("🍅", null),
                    new EmojiItem("🍆", null),
                    new EmojiItem("🥑", null),
                    new EmojiItem("🥦", null),
                    new EmojiItem("🥒", null),
                    new EmojiItem("🌶", null),
                    new EmojiItem("🌽", null),
                    new EmojiItem("🥕", null),
                    new EmojiItem("🥔", null),
                    new EmojiItem("🥐", null),
                    new EmojiItem("🍞", null),
                    new EmojiItem("🥖", null),
                    new EmojiItem("🧀", null),
                    new EmojiItem("🥚", null),
                    new EmojiItem("🍳", null),
                    new EmojiItem("🥞", null),
                    new EmojiItem("🥓", null),
                    new EmojiItem("🍗", null),
                    new EmojiItem("🍖", null),
                    new EmojiItem("🌭", null),
                    new EmojiItem("🍔", null),
                    new EmojiItem("🍟", null),
                    new EmojiItem("🍕", null),
                    new EmojiItem("🥪", null),
                    new EmojiItem("🌮", null),
                    new EmojiItem("🌯", null),
                    new EmojiItem("🥗", null),
                    new EmojiItem("🍝", null),
                    new EmojiItem("🍜", null),
                    new EmojiItem("🍲", null),
                    new EmojiItem("🍣", null),
                    new EmojiItem("🍱", null),
                    new EmojiItem("🍤", null),
                    new EmojiItem("🍙", null),
                    new EmojiItem("🍚", null),
                    new EmojiItem("🍦", null),
                    new EmojiItem("🍰", null),
                    new EmojiItem("🎂", null),
                    new EmojiItem("🍮", null),
                    new EmojiItem("🍭", null),
                    new EmojiItem("🍬", null),
                    new EmojiItem("🍫", null),
                    new EmojiItem("🍿", null),
                    new EmojiItem("🍩", null),
                    new EmojiItem("🍪", null),
                    new EmojiItem("☕", null),
                    new EmojiItem("🍵", null),
                    new EmojiItem("🥤", null),
                    new EmojiItem("🍺", null),
                    new EmojiItem("🍻", null),
                    new EmojiItem("🥂", null),
                    new EmojiItem("🍷", null),
                    new EmojiItem("🍸", null),
                    new EmojiItem("🍹", null)}),
            new EmojiCategory(R.drawable.emoji_cat_travel, new EmojiItem[]{
                    new EmojiItem("🚗", null),
                    new EmojiItem("🚕", null),
                    new EmojiItem("🚙", null),
                    new EmojiItem("🚌", null),
                    new EmojiItem("🚎", null),
                    new EmojiItem("🏎", null),
                    new EmojiItem("🚓", null),
                    new EmojiItem("🚑", null),
                    new EmojiItem("🚒", null),
                    new EmojiItem("🚐", null),
                    new EmojiItem("🚚", null),
                    new EmojiItem("🚛", null),
                    new EmojiItem("🚜", null),
                    new EmojiItem("🛴", null),
                    new EmojiItem("🚲", null),
                    new EmojiItem("🛵", null),
                    new EmojiItem("🏍", null),
                    new EmojiItem("🚨", null),
                    new EmojiItem("🚔", null),
                    new EmojiItem("🚍", null),
                    new EmojiItem("🚘", null),
                    new EmojiItem("🚖", null),
                    new EmojiItem("🚡", null),
                    new EmojiItem("🚠", null),
                    new EmojiItem("🚟", null),
                    new EmojiItem("🚃", null),
                    new EmojiItem("🚋", null),
                    new EmojiItem("🚞", null),
                    new EmojiItem("🚝", null),
                    new EmojiItem("🚄", null),
                    new EmojiItem("🚅", null),
                    new EmojiItem("🚈", null),
                    new EmojiItem("🚂", null),
                    new EmojiItem("🚆", null),
                    new EmojiItem("🚇", null),
                    new EmojiItem("🚊", null),
                    new EmojiItem("🚉", null),
                    new EmojiItem("✈", null),
                    new EmojiItem("🛫", null),
                    new EmojiItem("🛬", null),
                    new EmojiItem("🚀", null),
                    new EmojiItem("🛸", null),
                    new EmojiItem("🚁", null),
                    new EmojiItem("⛵", null),
                    new EmojiItem("🚤", null),
                    new EmojiItem("🛳", null),
                    new EmojiItem("🚢", null),
                    new EmojiItem("⚓", null),
                    new EmojiItem("🗽", null),
                    new EmojiItem("🗼", null),
                    new EmojiItem("🏰", null),
                    new EmojiItem("🏯", null),
                    new EmojiItem("🎡", null),
                    new EmojiItem("🎢", null),
                    new EmojiItem("🎠", null),
                    new EmojiItem("⛲", null),
                    new EmojiItem("🏖", null),
                    new EmojiItem("🏝", null),
                    new EmojiItem("🏜", null),
                    new EmojiItem("🌋", null),
                    new EmojiItem("⛰", null),
                    new EmojiItem("🏔", null),
                    new EmojiItem("🗻", null),
                    new EmojiItem("🏕", null),
                    new EmojiItem("🏠", null),
                    new EmojiItem("🏡", null),
                    new EmojiItem("🏢", null),
                    new EmojiItem("🏥", null),
                    new EmojiItem("🏦", null),
                    new EmojiItem("🏨", null),
                    new EmojiItem("🏪", null),
                    new EmojiItem("🏫", null),
                    new EmojiItem("⛪", null),
                    new EmojiItem("🕌", null)}),
            new EmojiCategory(R.drawable.emoji_cat_activities, new EmojiItem[]{
                    new EmojiItem("⚽", null),
                    new EmojiItem("🏀", null),
                    new EmojiItem("🏈", null),
                    new EmojiItem("⚾", null),
                    new EmojiItem("🥎", null),
                    new EmojiItem("🎾", null),
                    new EmojiItem("🏐", null),
                    new EmojiItem("🏉", null),
                    new EmojiItem("🎱", null),
                    new EmojiItem("🏓", null),
                    new EmojiItem("🏸", null),
                    new EmojiItem("🥅", null),
                    new EmojiItem("🏒", null),
                    new EmojiItem("🏑", null),
                    new EmojiItem("🏏", null),
                    new EmojiItem("⛳", null),
                    new EmojiItem("🏹", null),
                    new EmojiItem("🎣", null),
                    new EmojiItem("🥊", null),
                    new EmojiItem("🥋", null),
                    new EmojiItem("🎽", null),
                    new EmojiItem("⛸", null),
                    new EmojiItem("🥌", null),
                    new EmojiItem("🛷", null),
                    new EmojiItem("🎿", null),
                    new EmojiItem("⛷", null),
                    new EmojiItem("🏂", null),
                    new EmojiItem("🏆", null),
                    new EmojiItem("🥇", null),
                    new EmojiItem("🥈", null),
                    new EmojiItem("🥉", null),
                    new EmojiItem("🏅", null),
                    new EmojiItem("🎖", null),
                    new EmojiItem("🎗", null),
                    new EmojiItem("🎫", null),
                    new EmojiItem("🎟", null),
                    new EmojiItem("🎪", null),
                    new EmojiItem("🎭", null),
                    new EmojiItem("🎨", null),
                    new EmojiItem("🎬", null),
                    new EmojiItem("🎤", null),
                    new EmojiItem("🎧", null),
                    new EmojiItem("🎼", null),
                    new EmojiItem("🎹", null),
                    new EmojiItem("🥁", null),
                    new EmojiItem("🎷", null),
                    new EmojiItem("🎺", null),
                    new EmojiItem("🎸", null),
                    new EmojiItem("🎻", null),
                    new EmojiItem("🎲", null),
                    new EmojiItem("🎯", null),
                    new EmojiItem("🎳", null),
                    new EmojiItem("🎮", null),
                    new EmojiItem("🎰", null),
                    new EmojiItem("🧩", null),
                    new EmojiItem("🎉", null),
                    new EmojiItem("🎊", null),
                    new EmojiItem("🎈", null),
                    new EmojiItem("🎁", null),
                    new EmojiItem("🎀", null),
                    new EmojiItem("🎃", null),
                    new EmojiItem("🎄", null),
                    new EmojiItem("🎆", null),
                    new EmojiItem("🎇", null),
                    new EmojiItem("✨", null)}),
            new EmojiCategory(R.drawable.emoji_cat_objects, new EmojiItem[]{
                    new EmojiItem("⌚", null),
                    new EmojiItem("📱", null),
                    new EmojiItem("💻", null),
                    new EmojiItem("⌨", null),
                    new EmojiItem("🖥", null),
                    new EmojiItem("🖨", null),
                    new EmojiItem("🖱", null),
                    new EmojiItem("💾", null),
                    new EmojiItem("💿", null),
                    new EmojiItem("📷", null),
                    new EmojiItem("📸", null),
                    new EmojiItem("📹", null),
                    new EmojiItem("🎥", null),
                    new EmojiItem("📞", null),
                    new EmojiItem("☎", null),
                    new EmojiItem("📺", null),
                    new EmojiItem("📻", null),
                    new EmojiItem("🎙", null),
                    new EmojiItem("⏰", null),
                    new EmojiItem("⌛", null),
                    new EmojiItem("⏳", null),
                    new EmojiItem("📡", null),
                    new EmojiItem("🔋", null),
                    new EmojiItem("🔌", null),
                    new EmojiItem("💡", null),
                    new EmojiItem("🔦", null),
                    new EmojiItem("🕯", null),
                    new EmojiItem("💸", null),
                    new EmojiItem("💵", null),
                    new EmojiItem("💰", null),
                    new EmojiItem("💳", null),
                    new EmojiItem("💎", null),
                    new EmojiItem("⚖", null),
                    new EmojiItem("🔧", null),
                    new EmojiItem("🔨", null),
                    new EmojiItem("🛠", null),
                    new EmojiItem("⛏", null),
                    new EmojiItem("🔩", null),
                    new EmojiItem("⚙", null),
                    new EmojiItem("🔫", null),
                    new EmojiItem("💣", null),
                    new EmojiItem("🔪", null),
                    new EmojiItem("🛡", null),
                    new EmojiItem("🔮", null),
                    new EmojiItem("💈", null),
                    new EmojiItem("🔭", null),
                    new EmojiItem("🔬", null),
                    new EmojiItem("💊", null),
                    new EmojiItem("💉", null),
                    new EmojiItem("🌡", null),
                    new EmojiItem("🔑", null),
                    new EmojiItem("🗝", null),
                    new EmojiItem("🚪", null),
                    new EmojiItem("🛏", null),
                    new EmojiItem("🛋", null),
                    new EmojiItem("🚽", null),
                    new EmojiItem("🚿", null),
                    new EmojiItem("🛁", null),
                    new EmojiItem("🎈", null),
                    new EmojiItem("✉", null),
                    new EmojiItem("📦", null),
                    new EmojiItem("📝", null),
                    new EmojiItem("📁", null),
                    new EmojiItem("📅", null),
                    new EmojiItem("📌", null),
                    new EmojiItem("📎", null),
                    new EmojiItem("✂", null),
                    new EmojiItem("🔒", null),
                    new EmojiItem("🔓", null)}),
            new EmojiCategory(R.drawable.emoji_cat_symbols, new EmojiItem[]{
                    new EmojiItem("❤", null),
                    new EmojiItem("🧡", null),
                    new EmojiItem("💛", null),
                    new EmojiItem("💚", null),
                    new EmojiItem("💙", null),
                    new EmojiItem("💜", null),
                    new EmojiItem("🖤", null),
                    new EmojiItem("💔", null),
                    new EmojiItem("❣", null),
                    new EmojiItem("💕", null),
                    new EmojiItem("💞", null),
                    new EmojiItem("💓", null),
                    new EmojiItem("💗", null),
                    new EmojiItem("💖", null),
                    new EmojiItem("💘", null),
                    new EmojiItem("💝", null),
                    new EmojiItem("💟", null),
                    new EmojiItem("☮", null),
                    new EmojiItem("✝", null),
                    new EmojiItem("☪", null),
                    new EmojiItem("🕉", null),
                    new EmojiItem("☸", null),
                    new EmojiItem("✡", null),
                    new EmojiItem("☯", null),
                    new EmojiItem("☦", null),
                    new EmojiItem("🛐", null),
                    new EmojiItem("⛎", null),
                    new EmojiItem("♈", null),
                    new EmojiItem("♉", null),
                    new EmojiItem("♊", null),
                    new EmojiItem("♋", null),
                    new EmojiItem("♌", null),
                    new EmojiItem("♍", null),
                    new EmojiItem("♎", null),
                    new EmojiItem("♏", null),
                    new EmojiItem("♐", null),
                    new EmojiItem("♑", null),
                    new EmojiItem("♒", null),
                    new EmojiItem("♓", null),
                    new EmojiItem("⚛", null),
                    new EmojiItem("☢", null),
                    new EmojiItem("☣", null),
                    new EmojiItem("✅", null),
                    new EmojiItem("❌", null),
                    new EmojiItem("❎", null),
                    new EmojiItem("⭕", null),
                    new EmojiItem("🛑", null),
                    new EmojiItem("⛔", null),
                    new EmojiItem("🚫", null),
                    new EmojiItem("💯", null),
                    new EmojiItem("💢", null),
                    new EmojiItem("♨", null),
                    new EmojiItem("❗", null),
                    new EmojiItem("❓", null),
                    new EmojiItem("⚠", null),
                    new EmojiItem("🔱", null),
                    new EmojiItem("⚜", null),
                    new EmojiItem("🔰", null),
                    new EmojiItem("♻", null),
                    new EmojiItem("✳", null),
                    new EmojiItem("❇", null),
                    new EmojiItem("💠", null),
                    new EmojiItem("🔆", null),
                    new EmojiItem("🔅", null),
                    new EmojiItem("⭐", null),
                    new EmojiItem("🌟", null),
                    new EmojiItem("💫", null),
                    new EmojiItem("⚡", null),
                    new EmojiItem("🔥", null),
                    new EmojiItem("💥", null),
                    new EmojiItem("☀", null),
                    new EmojiItem("🌈", null),
                    new EmojiItem("☁", null),
                    new EmojiItem("❄", null),
                    new EmojiItem("☃", null),
                    new EmojiItem("💧", null),
                    new EmojiItem("🌊", null)}),
            new EmojiCategory(R.drawable.emoji_cat_flags, new EmojiItem[]{
                    new EmojiItem("🏁", null),
                    new EmojiItem("🚩", null),
                    new EmojiItem("🎌", null),
                    new EmojiItem("🏴", null),
                    new EmojiItem("🏳", null),
                    new EmojiItem("🏳️‍🌈", null),
                    new EmojiItem("🇺🇳", null),
                    new EmojiItem("🇪🇺", null),
                    new EmojiItem("🇦🇷", null),
                    new EmojiItem("🇦🇺", null),
                    new EmojiItem("🇦🇹", null),
                    new EmojiItem("🇧🇪", null),
                    new EmojiItem("🇧🇷", null),
                    new EmojiItem("🇨🇦", null),
                    new EmojiItem("🇨🇱", null),
                    new EmojiItem("🇨🇳", null),
                    new EmojiItem("🇨🇴", null),
                    new EmojiItem("🇨🇿", null),
                    new EmojiItem("🇩🇰", null),
                    new EmojiItem("🇪🇬", null),
                    new EmojiItem("🇫🇮", null),
                    new EmojiItem("🇫🇷", null),
                    new EmojiItem("🇩🇪", null),
                    new EmojiItem("🇬🇷", null),
                    new EmojiItem("🇮🇳", null),
                    new EmojiItem("🇮🇩", null),
                    new EmojiItem("🇮🇪", null),
                    new EmojiItem("🇮🇱", null),
                    new EmojiItem("🇮🇹", null),
                    new EmojiItem("🇯🇵", null),
                    new EmojiItem("🇰🇷", null),
                    new EmojiItem("🇲🇽", null),
                    new EmojiItem("🇳🇱", null),
                    new EmojiItem("🇳🇿", null),
                    new EmojiItem("🇳🇴", null),
                    new EmojiItem("🇵🇱", null),
                    new EmojiItem("🇵🇹", null),
                    new EmojiItem("🇷🇴", null),
                    new EmojiItem("🇷🇺", null),
                    new EmojiItem("🇸🇦", null),
                    new EmojiItem("🇿🇦", null),
                    new EmojiItem("🇪🇸", null),
                    new EmojiItem("🇸🇪", null),
                    new EmojiItem("🇨🇭", null),
                    new EmojiItem("🇹🇷", null),
                    new EmojiItem("🇺🇦", null),
                    new EmojiItem("🇬🇧", null),
                    new EmojiItem("🇺🇸", null),
                    new EmojiItem("🇻🇳", null)}),
            new EmojiCategory(R.drawable.emoji_cat_recent, new EmojiItem[]{
                    new EmojiItem("🙂", null),
                    new EmojiItem("👍", null),
                    new EmojiItem("❤", null),
                    new EmojiItem("🎉", null),
                    new EmojiItem("⭐", null),
                    new EmojiItem("🔥", null),
                    new EmojiItem("😂", null),
                    new EmojiItem("😍", null),
                    new EmojiItem("🙏", null),
                    new EmojiItem("👏", null)})
    };

    /**
     * A flattened copy of CATEGORIES in grid order, empty until initialize. Clearing and refilling
     * keeps the same list object, so a second initialize does not duplicate entries. Positions in
     * this list are the positions the RecyclerView, scrollPosition and categoryStart all refer to.
     */
    private final ArrayList<EmojiItem> items = new ArrayList<>();
    /**
     * categoryStart[i] is the grid position of the first item of category i, indexed like
     * CATEGORIES. It is sized from the static table at construction and holds only zeros until
     * initialize fills it, which findCategoryIndex and getSelectedIndex both depend on.
     */
    private final int[] categoryStart = new int[CATEGORIES.length];
    /**
     * May stay null; every use checks it first.
     */
    private Listener listener;
    /**
     * The last position passed to saveScrollPosition or restored from a state string; the code
     * keeps it non-negative. It feeds getSelectedIndex, getScrollPosition and the state string:
     * saveScrollPosition(120) followed by getStateString() yields scroll=120.
     */
    private int scrollPosition = 0;
    /**
     * The name of the last tapped emoji, or null. Cells compare their own text with it by equals
     * when they are bound, which is why duplicate emojis highlight together and why a name from
     * outside the table simply highlights nothing.
     */
    private String selectedName = null;
    /**
     * The cell height and font basis in pixels, set by initialize. Views created before that are
     * clamped to 1 pixel high and a text size of 0.6 pixels, and they keep that size until the
     * RecyclerView creates new ones.
     */
    private int cellSize = 0;

    /**
     * Holds no data until initialize runs; getItemCount is 0 in the meantime.
     */
    public EmojiGridAdapter() {
    }

    /**
     * Hands out the static array itself, not a copy, so a change to it would affect every adapter
     * and every later initialize call. categoryStart is sized from this table when the adapter is
     * built, so its length has to stay the same.
     */
    public EmojiCategory[] getCategories() {
        return CATEGORIES;
    }

    /**
     * Replaces any earlier listener; null turns taps into no-ops.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The width of a grid column in pixels. */
    public int calculateSpanCount(Context context) {
        // Returns 48 dp converted to pixels by ResourceUtils.dpToPx, the same value initialize
        // uses as the cell size, so the column width and the cell height agree. It reads no
        // adapter state, so it works before initialize as well.
        return ResourceUtils.dpToPx(context, 48);
    }

    /** Fills the grid and tells the listener. */
    public void initialize(Context context) {
        // Set before notifyDataSetChanged, so every cell created for the new data gets the real
        // size.
        this.cellSize = ResourceUtils.dpToPx(context, 48);
        // Clearing first makes repeated calls rebuild the list instead of appending to it;
        // categoryStart needs no clearing because every entry is overwritten below.
        this.items.clear();
        // Walks the categories in array order, so grid positions follow the table; an empty
        // category would get the same start as the one after it.
        for (int i = 0; i < CATEGORIES.length; i++) {
            // The start is the list size before the category's own items are added: 0 for the
            // first category, 91 after the smileys and 134 after the people.
            this.categoryStart[i] = this.items.size();
            // Items are added by reference, so the same EmojiItem objects serve every adapter.
            for (EmojiItem item : CATEGORIES[i].items) {
                this.items.add(item);
            }
        }
        // The whole list is replaced, so the view is told that all data changed rather than a
        // single range.
        notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onLoaded(this);
        }
    }

    /** The grid position where the category with this index starts. */
    public int findCategoryIndex(int category) {
        // An index out of range falls back to position 0, the top of the grid, instead of
        // throwing.
        if (category < 0 || category >= CATEGORIES.length) {
            return 0;
        }
        // Valid indexes read the table filled by initialize; before that call every category
        // starts at 0.
        return this.categoryStart[category];
    }

    /** The category shown at the scroll position. */
    public int getSelectedIndex() {
        // Keeps the last category whose start is at or before the scroll position. Because the
        // starts ascend, that is the category containing the position: a scroll of 100 lies
        // between 91 and 134 and gives 1. Before initialize all starts are 0, so the last category
        // is returned.
        int selected = 0;
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (this.scrollPosition >= this.categoryStart[i]) {
                selected = i;
            }
        }
        return selected;
    }

    /**
     * Stores where the grid was scrolled to, for later state saving and category highlighting.
     */
    public void saveScrollPosition(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored and the old value
        // is kept; positions past the end are stored as given.
        if (position >= 0) {
            this.scrollPosition = position;
        }
    }

    /**
     * Returns the stored value as it is. After restoreState it lies within the item count; after
     * saveScrollPosition only its sign has been checked.
     */
    public int getScrollPosition() {
        return this.scrollPosition;
    }

    /**
     * Produces the form that restoreState reads back, such as scroll=120.
     */
    public String getStateString() {
        return "scroll=" + this.scrollPosition;
    }

    /**
     * Reverses getStateString: scroll=120 restores 120 when at least 121 items are loaded.
     */
    public void restoreState(String state) {
        // Null, or a string without the prefix, leaves the current value as it is, though the
        // clamp below still applies.
        if (state != null && state.startsWith("scroll=")) {
            try {
                // Parses what follows the seven-character prefix. scroll=-5 becomes 0 through the
                // max, and scroll=abc falls to 0 through the catch, so a bad string can never
                // leave a negative or stale value.
                this.scrollPosition = Math.max(Integer.parseInt(state.substring(7)), 0);
            } catch (NumberFormatException e) {
                this.scrollPosition = 0;
            }
        }
        // Clamps against the loaded items. Before initialize the list is empty and any value
        // resets to 0, so state has to be restored after initialize or the saved position is lost.
        if (this.scrollPosition >= this.items.size()) {
            this.scrollPosition = 0;
        }
    }

    /** Takes the highlight off the emoji. */
    public void deselect(String name) {
        // Only the currently highlighted name is cleared; any other name, or null, leaves the
        // highlight and the view alone. The position of the highlighted cell is not tracked, and
        // duplicates may sit in several cells, so every cell is rebound.
        if (name != null && name.equals(this.selectedName)) {
            this.selectedName = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Counts every copy of a duplicated emoji; it is 0 before initialize.
        return this.items.size();
    }

    /**
     * Creates a bare cell; its content and highlight come later in onBindViewHolder, and the
     * handlers attached here stay with the holder across all its rebinds.
     */
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every cell is the same TextView built in code.
        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER);
        // The text size is 60 percent of the cell height in pixels: a 96 px cell gives 57.6 px
        // text.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(this.cellSize, 1) * 0.6f);
        // The cell fills the column width and is one cell high, so cells are square only when the
        // column width matches cellSize.
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(this.cellSize, 1)));
        text.setBackgroundResource(R.drawable.bg_item);
        // Final, so the handlers below can read the holder's position when they run.
        final Holder holder = new Holder(text);
        // One click handler per holder, created once. It finds the item through the adapter
        // position rather than capturing one, since the holder moves between items as the grid
        // scrolls.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. It is -1 while the cell is being removed or
                // the data has just been replaced, and the range check rejects that, together with
                // a missing listener.
                int pos = holder.getAdapterPosition();
                if (pos >= 0 && pos < items.size() && listener != null) {
                    // The highlight is set before the listener runs and without a refresh, so
                    // cells show it when they are next rebound, for instance by a later
                    // notifyDataSetChanged.
                    selectedName = items.get(pos).name;
                    listener.onEmojiClicked(EmojiGridAdapter.this, items.get(pos));
                }
            }
        });
        // The long-click handler makes the same position checks as the click handler.
        text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // False when the position is stale or no listener is set, so the view does not
                // treat the press as handled.
                return pos >= 0 && pos < items.size() && listener != null
                        && listener.onEmojiLongClicked(EmojiGridAdapter.this, items.get(pos));
            }
        });
        return holder;
    }

    /**
     * Called for every position scrolled into view and after each notifyDataSetChanged; it is the
     * only place where a cell's text and highlight are set.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // position is taken to be within items, as RecyclerView only binds positions below
        // getItemCount.
        EmojiItem item = this.items.get(position);
        // The emoji's name is the displayed text itself; multi-character sequences such as flags
        // are shown as the single string they are.
        holder.text.setText(item.name);
        // The selected state follows the highlighted name, and the bg_item background can react to
        // it. A recycled cell is reset here on every bind, so an earlier highlight never carries
        // over to another emoji.
        holder.text.setSelected(item.name.equals(this.selectedName));
    }
}
