// Stand-in for the group header holder of an expandable RecyclerView list (the app's
// expandable-list library is not served): a click on the header toggles its group.
package expandable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    ExpandableRecyclerViewAdapter<?, ?> adapter;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(view -> {
            int position = getBindingAdapterPosition();
            if (adapter != null && position != RecyclerView.NO_POSITION) {
                adapter.toggleGroup(position);
            }
        });
    }
}
