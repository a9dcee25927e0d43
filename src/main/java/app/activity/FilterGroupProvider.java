/*
 * Gathers filters from four filter factories into four fixed groups and exposes them through
 * ImageFilter's hooks. Each group keeps a key, a label and an array of the filters that are not
 * hidden and have flag bit 0x800 set. Each kept filter is stamped with its group key so it can
 * later be mapped back. configureNative and createNativeFilter round-trip a filter through
 * BitmapFilterData as a "groupKey.name" name plus encoded parameter data. getParamNames returns
 * all filters, group by group, in each group's saved order.
 */
package app.activity;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import imagefilter.FilterRegistry;
import app.database.AppDatabase;
import effects.FilterCatalog;
import filter.BaseFilter;
import filter.FilterParam;
import filter.ParamCodec;
import filters2.FilterFactory;
import shape.BitmapFilterData;
import shape.ImageFilter;
import util.ResourceUtils;

public class FilterGroupProvider extends ImageFilter {

    /**
     * The three parallel arrays are indexed by group. The constructor fills all four slots in
     * order and leaves groupCount at 4.
     */
    private final BaseFilter[][] groupFilters = new BaseFilter[4][];
    private final String[] groupKeys = new String[4];
    private final String[] groupLabels = new String[4];
    private int groupCount = 0;

    public FilterGroupProvider(Context context) {
        List<BaseFilter> list = new ArrayList<>();

        groupKeys[groupCount] = "Filter.Effect";
        groupLabels[groupCount] = ResourceUtils.getString(context, 499);
        // Uses the fully qualified filters.FilterRegistry, a different class from the imported
        // imagefilter.FilterRegistry that feeds the fourth group.
        for (BaseFilter filter : filters.FilterRegistry.createFilters(context)) {
            if (!filter.isHidden() && (filter.getFlags() & 0x800) != 0) {
                filter.setGroupKey(groupKeys[groupCount]);
                list.add(filter);
            }
        }
        // The list is copied out and then cleared so the same list can be reused for the next
        // group.
        groupFilters[groupCount] = list.toArray(new BaseFilter[list.size()]);
        list.clear();
        groupCount++;

        groupKeys[groupCount] = "Filter.Effect2";
        groupLabels[groupCount] = ResourceUtils.getString(context, 500);
        for (BaseFilter filter : FilterCatalog.createFilters(context)) {
            if (!filter.isHidden() && (filter.getFlags() & 0x800) != 0) {
                filter.setGroupKey(groupKeys[groupCount]);
                list.add(filter);
            }
        }
        groupFilters[groupCount] = list.toArray(new BaseFilter[list.size()]);
        list.clear();
        groupCount++;

        groupKeys[groupCount] = "Filter.Frame";
        groupLabels[groupCount] = ResourceUtils.getString(context, 501);
        for (BaseFilter filter : FilterFactory.createFilters(context)) {
            if (!filter.isHidden() && (filter.getFlags() & 0x800) != 0) {
                filter.setGroupKey(groupKeys[groupCount]);
                list.add(filter);
            }
        }
        groupFilters[groupCount] = list.toArray(new BaseFilter[list.size()]);
        list.clear();
        groupCount++;

        groupKeys[groupCount] = "Filter.Correction";
        groupLabels[groupCount] = ResourceUtils.getString(context, 591);
        for (BaseFilter filter : FilterRegistry.createFilters(context)) {
            if (!filter.isHidden() && (filter.getFlags() & 0x800) != 0) {
                filter.setGroupKey(groupKeys[groupCount]);
                list.add(filter);
            }
        }
        groupFilters[groupCount] = list.toArray(new BaseFilter[list.size()]);
        list.clear();
        groupCount++;
    }

    @Override
    public void configureNative(BaseFilter filter, BitmapFilterData param) {
        // Cleared first, so a null filter leaves param empty.
        param.clear();
        if (filter != null) {
            AppDatabase.PresetRecord db = new AppDatabase.PresetRecord();
            for (FilterParam p : filter.getParameters()) {
                ParamCodec.write(db, p);
            }
            String data = db.getData();
            // The stored name joins group key and filter name, for example "Filter.Frame."
            // followed by the filter's name. createNativeFilter matches against this exact form,
            // and null data is stored as "".
            param.set(filter.getGroupKey() + "." + filter.getName(), data != null ? data : "");
        }
    }

    @Override
    public ArrayList getParamNames() {
        // For each group, the order string is read from "<groupKey>.FilterOrder", for example
        // "Filter.Effect.FilterOrder". FilterOrder.sort writes the sorted filters into a new
        // array, and the groups are appended in constructor order.
        ArrayList<BaseFilter> order = new ArrayList<>();
        for (int i = 0; i < groupFilters.length; i++) {
            BaseFilter[] filters = groupFilters[i];
            BaseFilter[] ordered = new BaseFilter[filters.length];
            FilterOrder.sort(AppDatabase.getInstance().getString(groupKeys[i] + ".FilterOrder", ""), filters, ordered);
            for (BaseFilter f : ordered) {
                order.add(f);
            }
        }
        return order;
    }

    @Override
    public String getParamName(int index) {
        // An index outside 0 to groupCount-1 gives the placeholder "???".
        return (index >= 0 && index < groupCount) ? groupLabels[index] : "???";
    }

    @Override
    public String[] getOptionNames() {
        // Returns the internal array itself, so a caller that changes it changes the labels used
        // here.
        return groupLabels;
    }

    @Override
    public int getNativeIndex(BaseFilter filter) {
        // The group is found by comparing keys; a filter whose key matches no group falls back to
        // group 0.
        for (int i = 0; i < groupCount; i++) {
            if (groupKeys[i].equals(filter.getGroupKey())) return i;
        }
        return 0;
    }

    @Override
    public BaseFilter createNativeFilter(BitmapFilterData param) {
        // Searches every group, and the first filter whose "groupKey.name" equals the stored name
        // wins. Its parameters are decoded from the data into that same shared instance, which is
        // then returned.
        if (param != null && param.isValid()) {
            String name = param.getName();
            for (int i = 0; i < groupFilters.length; i++) {
                for (BaseFilter filter : groupFilters[i]) {
                    if (name.equals(filter.getGroupKey() + "." + filter.getName())) {
                        AppDatabase.PresetRecord db = new AppDatabase.PresetRecord();
                        db.setData(param.getData());
                        for (FilterParam p : filter.getParameters()) {
                            ParamCodec.read(db, p);
                        }
                        return filter;
                    }
                }
            }
        }
        // Reached when param is null or invalid, or when no filter matches the name.
        return null;
    }

    @Override
    public String getNativeKey(BaseFilter filter) {
        return filter != null ? filter.getGroupKey() : null;
    }
}
