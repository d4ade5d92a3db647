// Stand-in for the position kinds of an expandable RecyclerView list (the app's expandable-list
// library is not served): the view types ExpandableRecyclerViewAdapter gives items and headers.
package expandable;

public final class ExpandableListPosition {

    /** View type of an item inside an expanded group. */
    public static final int CHILD = 1;
    /** View type of a group header. */
    public static final int GROUP = 2;

    private ExpandableListPosition() {
    }
}
