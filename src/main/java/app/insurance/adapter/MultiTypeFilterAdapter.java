package app.insurance.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.insurance.listeners.ItemSelectListener;
import app.model.Doctor;

/**
 * Shows Doctor items in two layouts chosen by getItemViewType. Clicks on ordinary rows report the
 * doctor through onItemChosen, and the filter narrows the list by doctor name.
 */
public class MultiTypeFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList filteredItems;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static ItemSelectListener getListener(MultiTypeFilterAdapter adapter) {
        return adapter.listener;
    }

    public MultiTypeFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        // filteredItems starts empty, which the filter reads as meaning no source list has been
        // captured yet.
        this.filteredItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    // The next filter run captures these items as its source.
    public void setItems(ArrayList items) {
        this.items = items;
        this.filteredItems = new ArrayList();
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    // Items whose flag is 1 use the header layout (view type 1).
    @Override public int getItemViewType(int position) {
        return ((Doctor)this.items.get(position)).getViewType() != 1 ? 0 : 1;
    }

    @Override public Filter getFilter() {
        return new ItemFilter();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        // Only view types 0 and 1 are bound; any other type leaves the holder as it is.
        if(viewType != 0) {
            if(viewType == 1) {
                ((HeaderViewHolder)holder).bindItem(((Doctor)this.items.get(position)));
            }
        }
        else {
            ((ItemViewHolder)holder).bindItem(((Doctor)this.items.get(position)));
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427331, parent, false);
        RecyclerView.ViewHolder holder = null;

        // Every view type other than 1 gets the ordinary row layout.
        if(viewType != 1) {
            holder = new ItemViewHolder(v);
        } else {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(2131427332, parent, false);
            holder = new HeaderViewHolder(headerView);
        }
        return holder;
    }



    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView valueView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(2131231349);
            this.valueView = (TextView)itemView.findViewById(2131231382);
        }

        public void bindItem(Doctor item) {
            this.titleView.setText(item.getAddress());
            this.valueView.setText(item.getPhone());
        }
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView detailView;
        private TextView nameView;
        private TextView subtitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(2131231379);
            this.dateView = (TextView)itemView.findViewById(2131231397);
            this.subtitleView = (TextView)itemView.findViewById(2131231375);
            this.detailView = (TextView)itemView.findViewById(2131231402);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(ItemViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Doctor selected = ((Doctor)ItemViewHolder.this.getOuter().items.get(ItemViewHolder.this.getAdapterPosition()));
                    MultiTypeFilterAdapter.getListener(MultiTypeFilterAdapter.this).onItemChosen(selected);
                }
            });
        }

        public void bindItem(Doctor item) {
            this.nameView.setText(item.getName());
            this.dateView.setText(item.getSpecialty());

            if(item.getBranchTitle() != null) {
                this.subtitleView.setText(item.getBranchTitle());
                this.subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                this.subtitleView.setVisibility(View.GONE);
            }

            // The district counts as missing when it is null, empty, or the literal text "null" or
            // "0". In that case the row shows no district line.
            if((item.getDistrict() == null) || (item.getDistrict().length() <= 0) || "null".equals(item.getDistrict()) || "0".equals(item.getDistrict()) || "".equals(item.getDistrict())) {
                this.detailView.setText("");
            }
            else {
                StringBuilder text = new StringBuilder("Участок: ").append(item.getDistrict());
                this.detailView.setText(text);
            }
        }

        final MultiTypeFilterAdapter getOuter() {
            return MultiTypeFilterAdapter.this;
        }
    }



    public class ItemFilter extends Filter {
        public ItemFilter() {
            super();
        }

        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // The first run after construction or setItems captures the current items list as the
            // search source. Later runs
            // search that captured list rather than the narrowed one, so widening the query brings
            // rows back.
            if(MultiTypeFilterAdapter.this.filteredItems.size() == 0) {
                MultiTypeFilterAdapter.this.filteredItems = MultiTypeFilterAdapter.this.items;
            }

            // Only a non-null constraint sets results.values.
            if(constraint != null) {
                if(MultiTypeFilterAdapter.this.filteredItems.size() > 0) {
                    for(Object item : MultiTypeFilterAdapter.this.filteredItems) {
                        // Doctors without a name never match, not even for an empty constraint.
                        if(((Doctor)item).getName() != null) {
                            // Matching is a case-insensitive substring test in the default locale,
                            // so an empty constraint matches every named doctor.
                            if(((Doctor)item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredList.add(item);
                            }
                        }
                    }
                }

                results.values = filteredList;
            }

            return results;
        }

        @Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Swaps the shown list for the filtered one and leaves the captured source in
            // filteredItems untouched.
            MultiTypeFilterAdapter.this.items = ((ArrayList)results.values);
            MultiTypeFilterAdapter.this.notifyDataSetChanged();
        }
    }

}
