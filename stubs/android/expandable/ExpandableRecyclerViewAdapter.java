// Stand-in for the adapter of an expandable RecyclerView list (the app's expandable-list library
// is not served): lists each group's header and, for an expanded group, its items after it.
// Headers have view type ExpandableListPosition.GROUP, items ExpandableListPosition.CHILD.
package expandable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<? extends ExpandableGroup<?>> groups;
    private final Set<ExpandableGroup<?>> expandedGroups = Collections.newSetFromMap(new IdentityHashMap<>());

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup<?>> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup<?> group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup<?> group, int childIndex);

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup<?> group : groups) {
            count += 1 + (isGroupExpanded(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? ExpandableListPosition.GROUP : ExpandableListPosition.CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ExpandableListPosition.GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.adapter = this;
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        ExpandableGroup<?> group = groups.get(place[0]);
        if (place[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, place[1]);
        }
    }

    public boolean isGroupExpanded(ExpandableGroup<?> group) {
        return expandedGroups.contains(group);
    }

    /** Expands a collapsed group or collapses an expanded one; returns whether it is now expanded. */
    public boolean toggleGroup(ExpandableGroup<?> group) {
        int flatPosition = headerPosition(group);
        boolean expand = !isGroupExpanded(group);
        if (expand) {
            expandedGroups.add(group);
        } else {
            expandedGroups.remove(group);
        }
        if (flatPosition >= 0) {
            notifyItemChanged(flatPosition);
            if (expand) {
                notifyItemRangeInserted(flatPosition + 1, group.getItemCount());
            } else {
                notifyItemRangeRemoved(flatPosition + 1, group.getItemCount());
            }
        }
        return expand;
    }

    /** Toggles the group whose header or item is at this flat position. */
    public boolean toggleGroup(int flatPosition) {
        return toggleGroup(groups.get(locate(flatPosition)[0]));
    }

    /** The group index and the item index in it (-1 for the header) of a flat position. */
    private int[] locate(int flatPosition) {
        int position = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            ExpandableGroup<?> group = groups.get(i);
            if (position == 0) {
                return new int[] {i, -1};
            }
            position--;
            int shown = isGroupExpanded(group) ? group.getItemCount() : 0;
            if (position < shown) {
                return new int[] {i, position};
            }
            position -= shown;
        }
        throw new IndexOutOfBoundsException("No item at " + flatPosition);
    }

    /** The flat position of a group's header, or -1 when the group is not listed. */
    private int headerPosition(ExpandableGroup<?> group) {
        int position = 0;
        for (ExpandableGroup<?> listed : groups) {
            if (listed == group) {
                return position;
            }
            position += 1 + (isGroupExpanded(listed) ? listed.getItemCount() : 0);
        }
        return -1;
    }
}
