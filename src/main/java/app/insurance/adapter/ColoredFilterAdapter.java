/*
 * Shows Branch records as rows of name, address and a contact line, greys out inactive branches
 * and narrows the list by a case-insensitive name search. RecyclerView calls onCreateViewHolder to
 * inflate a row and onBindViewHolder, which casts the holder and hands off to bindRecord.
 * getFilter returns a ColoredFilter that reads allItems and writes items, so items is the list on
 * screen while allItems keeps the full source once a filter has run. A row click reads its record
 * from items, so it reports the entry from the list the user currently sees.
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
import util.ResourceUtils;

import ru.galralix.medonline.R;

public class ColoredFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    /**
     * Full search source; it stays empty until the first filter run fills it from items.
     */
    protected ArrayList allItems;
    /**
     * Rows currently shown, replaced by each filter result.
     */
    protected ArrayList items;

    public ColoredFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.allItems = new ArrayList();
        this.activity = activity;
        // The passed list is kept by reference, so later changes the caller makes to it appear at
        // the next bind.
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(ColoredViewHolder holder, int position) {
        Branch item = ((Branch)this.items.get(position));
        holder.nameView.setText(item.getName());
        holder.subtitleView.setText(item.getAddress());

        // The contact line comes from the formatlpuregcontacts string resource, with registry and
        // phone as its two arguments.
        holder.detailView.setText(ResourceUtils.getString(R.string.formatlpuregcontacts, item.getRegistry(), item.getPhone()));

        // Both branches set all three colours, so a recycled holder never keeps the colours of the
        // record it showed before.
        if(!item.getActive()) {
            holder.nameView.setTextColor(ResourceUtils.getColor(R.color.gray));
            holder.subtitleView.setTextColor(ResourceUtils.getColor(R.color.gray));
            holder.detailView.setTextColor(ResourceUtils.getColor(R.color.gray));
        }
        else {
            holder.nameView.setTextColor(ResourceUtils.getColor(R.color.text_main));
            holder.subtitleView.setTextColor(ResourceUtils.getColor(R.color.text_second));
            holder.detailView.setTextColor(ResourceUtils.getColor(R.color.green));
        }
    }

    @Override public ColoredViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_branch, parent, false);

        return new ColoredViewHolder(v);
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
            this.nameView = (TextView)itemView.findViewById(R.id.row_title);
            this.subtitleView = (TextView)itemView.findViewById(R.id.row_address);
            this.detailView = (TextView)itemView.findViewById(R.id.row_detail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The record is looked up in items at click time, so after filtering it is the
                    // entry at that row in the narrowed list.
                    selectedRecord = ((Branch)items.get(getAdapterPosition()));
                    listener.onItemChosen(selectedRecord);
                }
            });
        }
    }


    public class ColoredFilter extends Filter {
        /**
         * Android's Filter runs this off the UI thread. Name and query are both lowercased in the
         * default locale, so the query "CEN" matches a name containing "cen". An empty query is
         * contained in every name and returns all entries.
         */
        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // While allItems is empty, each run takes the current items list as its source; once
            // filled, it is not reset anywhere in this adapter.
            if(allItems.size() == 0) {
                allItems = items;
            }

            if(constraint != null) {
                if(allItems.size() > 0) {
                    for(Object item : allItems) {
                        if(((Branch)item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                results.values = filteredList;
            } else {
                // A null query clears the filter: the whole captured source is shown again.
                results.values = allItems;
            }
            return results;
        }

        @Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Runs on the UI thread after performFiltering; the whole list is redrawn because rows
            // can appear and vanish anywhere.
            items = ((ArrayList)results.values);
            notifyDataSetChanged();
        }
    }

}
