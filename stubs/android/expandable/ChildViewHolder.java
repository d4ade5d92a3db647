// Stand-in for the item holder of an expandable RecyclerView list (the app's expandable-list
// library is not served).
package expandable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
