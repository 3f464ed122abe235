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

/**
 * Lists Branch items showing the name, the doctor count and a pay-type marker. The list can be
 * filtered by name, and a click reports the branch through onItemChosen.
 */
public class NameFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList filteredItems;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static ItemSelectListener getListener(NameFilterAdapter adapter) {
        return adapter.listener;
    }

    public NameFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        // filteredItems starts empty, which the filter reads as meaning no source list has been
        // captured yet.
        this.filteredItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(NameViewHolder holder, int position) {
        Branch item = ((Branch)this.items.get(position));
        holder.nameView.setText(item.getName());
        holder.codeView.setText(item.getDoctorCount());

        // The marker shows only for pay type 1. Both branches set the visibility because rows are
        // recycled.
        if(item.getPayType() != 1) {
            holder.phoneView.setVisibility(View.GONE);
        }
        else {
            holder.phoneView.setVisibility(View.VISIBLE);
        }
    }

    @Override public NameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427333, parent, false);

        NameViewHolder holder = new NameViewHolder(v);

        return holder;
    }

    // The next filter run captures these items as its source.
    public void setItems(ArrayList items) {
        this.items = items;
        this.filteredItems = new ArrayList();
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public Filter getFilter() {
        return new NameFilter();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((NameViewHolder)holder), position);
    }



    public class NameViewHolder extends RecyclerView.ViewHolder {
        public TextView codeView;
        private final Context context;
        public TextView nameView;
        public TextView phoneView;

        public NameViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(2131231379);
            this.codeView = (TextView)itemView.findViewById(2131231360);
            this.phoneView = (TextView)itemView.findViewById(2131231366);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(NameViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Branch selected = ((Branch)NameViewHolder.this.getOuter().items.get(NameViewHolder.this.getAdapterPosition()));
                    NameFilterAdapter.getListener(NameFilterAdapter.this).onItemChosen(selected);
                }
            });
        }

        final NameFilterAdapter getOuter() {
            return NameFilterAdapter.this;
        }
    }


    public class NameFilter extends Filter {
        public NameFilter() {
            super();
        }

        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // The first run after construction or setItems captures the current items list as the
            // source. Later runs search it, not the narrowed list, so widening the query restores
            // rows.
            if(NameFilterAdapter.this.filteredItems.size() == 0) {
                NameFilterAdapter.this.filteredItems = NameFilterAdapter.this.items;
            }

            if(constraint != null) {
                if(NameFilterAdapter.this.filteredItems.size() > 0) {
                    for(Object item : NameFilterAdapter.this.filteredItems) {
                        // Every branch must have a non-null name here. The match is a
                        // case-insensitive substring test, and an empty constraint keeps every
                        // branch.
                        if(((Branch)item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                results.values = filteredList;
            }
            return results;
        }

        @Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Swaps the shown list for the filtered one; the captured source stays as it was.
            NameFilterAdapter.this.items = ((ArrayList)results.values);
            NameFilterAdapter.this.notifyDataSetChanged();
        }
    }

}
