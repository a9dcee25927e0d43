/*
 * A horizontal bar that edits a filter's parameters one at a time. showItems stores the filter's
 * parameter list and a preset key, then showCurrentItem hides all eight stacked panels and shows
 * the one whose slot matches the current parameter's type. The next button steps the index through
 * the list, and a long press opens a picker of parameter labels. The presets button writes every
 * parameter into a record through ParamCodec, opens a preset list, and reads a picked record back
 * into the parameters before notifying the listener. Both buttons stay hidden until showItems sets
 * items, which starts as null.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import app.database.AppDatabase;
import app.dialog.ItemListDialog;
import filter.BaseFilter;
import filter.ChoiceParameter;
import filter.ColorParameter;
import filter.FilterParam;
import filter.FloatParameter;
import filter.HueParameter;
import filter.IntParameter;
import filter.ParamCodec;
import filter.PickerItem;
import filter.PointColorParameter;
import filter.UriParameter;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;

/**
 * Shows the parameters of a filter one panel at a time, with buttons to switch
 * between the parameters and to pick stored presets.
 */
class FilterPanelBar extends LinearLayout {
    /**
     * Receives change notifications from the panels and the preset picker. notifyChanged and
     * notifyChangedWithFlag drop any exception the listener throws.
     */
    public interface ChangeListener {
        void onChanged(boolean committed);

        void onChangedWithFlag(boolean value, boolean fromUser);
    }

    /**
     * Each slot is tied to a parameter type in showCurrentItem: 0 color, 1 int, 2 float, 3 picker,
     * 4 point color, 5 choice, 6 uri (an image), 7 hue. A new type needs a slot here, in the
     * constructor and in that dispatch.
     */
    private final BaseHolder[] _panels = new BaseHolder[8];

    private final ChangeListener listener;
    private final ImageButton nextButton;
    private final ImageButton applyButton;
    /**
     * Position in items of the parameter on show; showCurrentItem reduces it modulo the list size.
     */
    private int index = 0;
    /**
     * Preset storage key, "<inoutFile>.<filterName>", or null when there is no file name, in which
     * case the presets button does nothing.
     */
    private String keyPrefix = null;
    private List<FilterParam> items = null;

    public FilterPanelBar(Context context, ChangeListener listener) {
        super(context);
        this.listener = listener;
        setPadding(0, 0, 0, util.ResourceUtils.getDimensionPixelSize(context, res.DimenIds.bar_padding_bottom));

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // one panel per parameter type, stacked in one frame
        ViewGroup panelFrame = new FrameLayout(context);
        // Weight 1 makes the panel frame take the width left over by the two buttons.
        this.addView(panelFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        // The construction order must match the slot mapping that showCurrentItem dispatches on.
        _panels[0] = new ColorPreference(context, this);
        _panels[1] = new SliderItem(context, this);
        _panels[2] = new FloatSliderItem(context, this);
        _panels[3] = new SymbolInsertRow(context, this);
        _panels[4] = new PointColorPreference(context, this);
        _panels[5] = new SelectiveColorPreference(context, this);
        _panels[6] = new CoordinatePreference(context, this);
        _panels[7] = new HueSliderHolder(context, this);

        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // All panels share one FrameLayout; only one is visible at a time because showCurrentItem
        // hides the rest first.
        panelFrame.addView(_panels[0], fillParams);
        panelFrame.addView(_panels[1], fillParams);
        panelFrame.addView(_panels[2], fillParams);
        panelFrame.addView(_panels[3], fillParams);
        panelFrame.addView(_panels[4], fillParams);
        panelFrame.addView(_panels[5], fillParams);
        panelFrame.addView(_panels[6], fillParams);
        panelFrame.addView(_panels[7], fillParams);

        // next-param button
        ColorStateList tint = util.ResourceUtils.getTintList(context);
        LayoutParams btnParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        btnParams.setMarginStart(util.ResourceUtils.dpToPx(getContext(), 4));
        nextButton = ViewUtils.createSpinner(context);
        nextButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_next, tint));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard keeps the modulo below from dividing by zero. With 3 items and index
                // 2, (2 + 1) % 3 = 0, which wraps back to the first parameter.
                if (items.size() <= 0) return;
                index = (index + 1) % items.size();
                showCurrentItem();
            }
        });
        nextButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only when showPicker opens a list, which needs at
                // least two parameters.
                return showPicker();
            }
        });
        this.addView(nextButton, btnParams);

        applyButton = ViewUtils.createSpinner(context);
        applyButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_presets, tint));
        applyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(keyPrefix==null){
                    return;
                }
                // The current value of every parameter is written into a record and handed to the
                // dialog along with the picker listener.
                AppDatabase.PresetRecord data = new AppDatabase.PresetRecord();
                for (FilterParam param:items) {
                    ParamCodec.write(data, param);
                }
                new ItemListDialog(context, keyPrefix).showItemPicker(new ItemListDialog.ItemPickListener() {
                    @Override
                    public void onItemPicked(AppDatabase.PresetRecord data) {
                        // found records whether the picked record held any of these parameters;
                        // fired stays true only if every matched apply() returned true. For
                        // example, two matches where apply returns true then false give
                        // notifyChanged(false). A record matching nothing sends no notification.
                        boolean found=false, fired=true;
                        for (FilterParam param:items) {
                            if(ParamCodec.read(data, param)){
                                found=true;
                                fired&=param.apply();
                            }
                        }
                        if(found) {
                            notifyChanged(fired);
                        }
                    }
                }, data);
            }
        });
        this.addView(applyButton, btnParams);

        // The bar starts fully hidden until showItems supplies parameters.
        hidePanels();
    }

    private void showCurrentItem() {
        // The index may be left over from an earlier list when showItems runs with preFire false.
        // For example, index 4 with a new list of 3 becomes 1. Callers must ensure items is
        // non-empty, or the modulo divides by zero.
        index = index % items.size();
        for (BaseHolder holder : _panels) {
            holder.hide();
        }
        FilterParam param = items.get(index);
        // Only the first matching instanceof branch shows a panel. A parameter of none of these
        // types leaves every panel hidden.
        if (param instanceof ColorParameter) {
            _panels[0].show(param);
        } else if (param instanceof IntParameter) {
            _panels[1].show(param);
        }
        else if (param instanceof FloatParameter) {
            _panels[2].show(param);
        } else if (param instanceof PickerItem) {
            _panels[3].show(param);
        } else if (param instanceof PointColorParameter) {
            _panels[4].show(param);
        } else if (param instanceof ChoiceParameter) {
            _panels[5].show(param);
        } else if (param instanceof UriParameter) {
            _panels[6].show(param);
        }else if (param instanceof HueParameter) {
            _panels[7].show(param);
        }
    }

    private boolean showPicker() {
        // The picker only opens for two or more parameters; otherwise false is returned so the
        // long press is not consumed.
        if (items != null && items.size() > 1) {
            Context context = getContext();
            QuickActionPopup menu = new QuickActionPopup(context);
            int count = items.size();
            QuickActionPopup.ActionItem[] actions = new QuickActionPopup.ActionItem[count];
            for (int i = 0; i < count; i++) {
                FilterParam p = items.get(i);
                actions[i] = new QuickActionPopup.ActionItem(i, p.getLabel());
            }
            menu.showList(actions, new QuickActionPopup.ItemClickListener() {
                @Override
                public void onItemClick(QuickActionPopup source, int position) {
                    // The clicked position is used directly as the index into items, matching the
                    // order the actions were built in.
                    index = position;
                    showCurrentItem();
                }
            });
            menu.showQuickAt(nextButton, 2, 12);
            return true;
        }
        return false;
    }

    /**
     * Listener exceptions are swallowed so a failing listener cannot break the panel that reported
     * the change.
     */
    public void notifyChanged(boolean committed) {
        if (listener != null) {
            try {
                listener.onChanged(committed);
            } catch (Exception e) {
            }
        }
    }

    public void notifyChangedWithFlag(boolean value, boolean fromUser) {
        if (listener != null) {
            try {
                listener.onChangedWithFlag(value, fromUser);
            } catch (Exception e) {
            }
        }
    }

    public void setPanelsEnabled(boolean enabled) {
        for (BaseHolder holder : _panels) {
            holder.setPanelsEnabled(enabled);
        }
    }

    /**
     * This hides the whole bar as well as the buttons; showItems makes the bar visible again only
     * when the filter has parameters.
     */
    public void hidePanels() {
        for (BaseHolder holder : _panels) {
            holder.hide();
        }
        nextButton.setVisibility(View.GONE);
        applyButton.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    public void showItems(String inoutFile, BaseFilter filter,boolean preFire) {
        hidePanels();
        // For example, inoutFile "a.jpg" and a filter named "Blur" give the key "a.jpg.Blur". A
        // null or empty file name leaves presets disabled.
        keyPrefix = (inoutFile !=null && !inoutFile.isEmpty()) ? inoutFile + "." + filter.getName() : null;
        items = filter.getParameters();
        // With preFire the first parameter is shown; otherwise the previous index is kept and
        // clamped in showCurrentItem.
        if(preFire){
            index=0;
        }
        // The presets button is shown only when bit 0x40 of the filter's flags is clear; otherwise
        // it stays hidden from hidePanels.
        if((filter.getFlags() & 0x40)==0) {
            applyButton.setVisibility(View.VISIBLE);
        }
        if (items != null) {
            int nItems = items.size();
            if (nItems > 0) {
                this.setVisibility(View.VISIBLE);
                // The next button is shown only when there is more than one parameter to step
                // through.
                if (nItems > 1) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                showCurrentItem();
            }
        }
        this.postInvalidate();
    }

    /** Forwards the activity result to all panels. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseHolder holder : _panels) {
            holder.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The value is passed unchanged to each panel's onColorChanged.
     */
    public void setPanelStyle(int visibility) {
        for (BaseHolder holder : _panels) {
            holder.onColorChanged(visibility);
        }
    }

    public void setAllEnabled(boolean enabled) {
        for (BaseHolder holder : _panels) {
            holder.setPanelsEnabled(enabled);
        }
    }
}
