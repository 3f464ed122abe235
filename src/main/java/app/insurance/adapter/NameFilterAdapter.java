/*
 * Lists Branch entries by name with a doctor count and a paid-service marker, filters them by a
 * case-insensitive name search and reports a tapped branch through onItemChosen. bindRecord fills
 * a row from items; NameFilter searches allItems, the source captured from items on its first run,
 * and publishResults makes its result the new items. setItems swaps in a new list and empties
 * allItems, so the next search starts from that list.
 */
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

import ru.galralix.medonline.R;

public class NameFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList allItems;
    protected ArrayList items;

    public NameFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        // allItems starts empty, which the filter reads as meaning no source list has been
        // captured yet.
        this.allItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(NameViewHolder holder, int position) {
        Branch item = ((Branch)this.items.get(position));
        holder.nameView.setText(item.getName());
        // The doctor count goes to setText exactly as getDoctorCount returns it.
        holder.doctorCountView.setText(item.getDoctorCount());

        // The marker shows only for pay type 1; visibility is set in both branches, so a recycled
        // row drops an earlier marker.
        if(item.getPayType() != 1) {
            holder.payMarkerView.setVisibility(View.GONE);
        }
        else {
            holder.payMarkerView.setVisibility(View.VISIBLE);
        }
    }

    @Override public NameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_branch_name, parent, false);

        return new NameViewHolder(v);
    }

    // The next filter run captures these items as its source.
    public void setItems(ArrayList items) {
        // The list is kept by reference and RecyclerView is not notified here, so rows change only
        // on the next refresh or filter result.
        this.items = items;
        this.allItems = new ArrayList();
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
        public TextView doctorCountView;
        private final Context context;
        public TextView nameView;
        public TextView payMarkerView;

        public NameViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(R.id.row_title);
            this.doctorCountView = (TextView)itemView.findViewById(R.id.row_count);
            this.payMarkerView = (TextView)itemView.findViewById(R.id.row_marker);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The branch comes from items, so after filtering it is the entry from the
                    // narrowed list on screen.
                    Branch selected = ((Branch)items.get(getAdapterPosition()));
                    listener.onItemChosen(selected);
                }
            });
        }
    }


    public class NameFilter extends Filter {
        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // The first run after construction or setItems captures the current items list as the
            // source. Later runs search it, not the narrowed list, so widening the query restores
            // rows.
            if(allItems.size() == 0) {
                allItems = items;
            }

            if(constraint != null) {
                if(allItems.size() > 0) {
                    for(Object item : allItems) {
                        // Name and query are lowercased in the default locale; the query "CITY"
                        // matches a name containing "city", and an empty query matches every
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
            // Runs on the UI thread after performFiltering; the whole list is redrawn because any
            // row may have appeared or vanished.
            items = ((ArrayList)results.values);
            notifyDataSetChanged();
        }
    }

}
