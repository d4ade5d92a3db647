// Stand-in for the group model of an expandable RecyclerView list (the app's expandable-list
// library is not served): a titled, parcelable list of parcelable items. Subclasses provide their
// own CREATOR.
package expandable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroup<T extends Parcelable> implements Parcelable {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    protected ExpandableGroup(Parcel in) {
        title = in.readString();
        ArrayList<T> read = new ArrayList<>();
        in.readList(read, getClass().getClassLoader());
        items = read;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeList(items);
    }
}
