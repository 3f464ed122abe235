package app.insurance.adapter;

import android.app.Activity;
import android.content.Context;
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
import app.model.Branch;
import util.ResourceUtils;

/**
 * Lists Branch items with a name, an address and a detail line. An inactive branch draws all three
 * texts in one shared colour.
 */
public class ColoredFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList filteredItems;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static ItemSelectListener getListener(ColoredFilterAdapter adapter) {
        return adapter.listener;
    }

    public ColoredFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.filteredItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(ColoredViewHolder holder, int position) {
        Branch item = ((Branch)this.items.get(position));
        holder.nameView.setText(item.getName());
        holder.subtitleView.setText(item.getAddress());

        Object[] data = new Object[2];
        data[0] = item.getRegistry();
        data[1] = item.getPhone();

        TextView detailView = holder.detailView;
        // The detail line comes from a string resource formatted with the registry as the first
        // argument and the phone as the second.
        String detail = ResourceUtils.getString(2131755058, data);
        detailView.setText(detail);

        // Both branches set all three colours, so a recycled row never keeps the previous item's
        // colours.
        if(!item.getActive()) {
            holder.nameView.setTextColor(ResourceUtils.getColor(2131034211));
            holder.subtitleView.setTextColor(ResourceUtils.getColor(2131034211));
            holder.detailView.setTextColor(ResourceUtils.getColor(2131034211));
        }
        else {
            holder.nameView.setTextColor(ResourceUtils.getColor(2131034157));
            holder.subtitleView.setTextColor(ResourceUtils.getColor(2131034160));
            holder.detailView.setTextColor(ResourceUtils.getColor(2131034207));
        }
    }

    @Override public ColoredViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427334, parent, false);

        ColoredViewHolder holder = new ColoredViewHolder(v);

        return holder;
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public Filter getFilter() {
        return new ColoredFilter();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((ColoredViewHolder)holder), position);
    }


    public class ColoredViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public TextView detailView;
        public TextView nameView;
        public Branch selectedRecord;
        public TextView subtitleView;

        public ColoredViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = (TextView)itemView.findViewById(2131231379);
            this.subtitleView = (TextView)itemView.findViewById(2131231349);
            this.detailView = (TextView)itemView.findViewById(2131231354);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores the clicked branch on the holder and then passes it on. The lookup
                    // uses the current, possibly filtered, list.
                    ColoredViewHolder.this.selectedRecord = ((Branch)ColoredViewHolder.this.getOuter().items.get(ColoredViewHolder.this.getAdapterPosition()));
                    ColoredFilterAdapter.getListener(ColoredFilterAdapter.this).onItemChosen(ColoredViewHolder.this.selectedRecord);
                }
            });
        }

        final ColoredFilterAdapter getOuter() {
            return ColoredFilterAdapter.this;
        }
    }


    public class ColoredFilter extends Filter {
        public ColoredFilter() {
            super();
        }

        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // The first run captures the current items list as the source. Later runs search it,
            // not the narrowed list, so widening the query restores rows.
            if(ColoredFilterAdapter.this.filteredItems.size() == 0) {
                ColoredFilterAdapter.this.filteredItems = ColoredFilterAdapter.this.items;
            }

            if(constraint != null) {
                if(ColoredFilterAdapter.this.filteredItems.size() > 0) {
                    for(Object item : ColoredFilterAdapter.this.filteredItems) {
                        // Branch names must be non-null. Matching ignores case, and an empty
                        // constraint keeps every branch.
                        if(((Branch)item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                results.values = filteredList;
            } else {
                // A null query clears the filter: the whole captured source is shown again.
                results.values = ColoredFilterAdapter.this.filteredItems;
            }
            return results;
        }

        @Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Swaps the shown list for the filtered one; the captured source stays as it was.
            ColoredFilterAdapter.this.items = ((ArrayList)results.values);
            ColoredFilterAdapter.this.notifyDataSetChanged();
        }
    }

}
