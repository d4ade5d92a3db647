package app.filter;

import android.os.Parcel;
import android.os.Parcelable;

import expandable.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

import app.model.FilterOption;

/**
 * One titled group of filter options in the advanced filter. It travels in a Bundle, so it is
 * Parcelable together with its options and its choice mode.
 */
public class FilterGroup extends ExpandableGroup<FilterOption> {

    /**
     * True lets several options of the group be chosen at once; false keeps a single choice.
     */
    public boolean multiSelect = true;

    /**
     * Starts as multi-select; a Parcel restores the stored mode.
     */
    public FilterGroup(String title, ArrayList items) {
        super(title, items);
    }

    protected FilterGroup(Parcel in) {
        super(in);
        // Read right after super(in), the same order writeToParcel writes it; changing one side
        // alone corrupts the Parcel.
        multiSelect = in.readByte() != 0;
    }

    public List<FilterOption> getOptions() {
        return getItems();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // One byte, 1 for multiSelect and 0 otherwise.
        dest.writeByte((byte) (multiSelect ? 1 : 0));
    }

    public static final Parcelable.Creator<FilterGroup> CREATOR = new Parcelable.Creator<FilterGroup>() {
        @Override
        public FilterGroup createFromParcel(Parcel in) {
            return new FilterGroup(in);
        }

        @Override
        public FilterGroup[] newArray(int size) {
            return new FilterGroup[size];
        }
    };
}
