/*
 * Lists BaseEntity items by name, searchable by a case-insensitive substring of the name, and
 * reports a tapped item through onItemChosen. TitleFilter fills allItems from items on its first
 * run and afterwards searches that captured list, while publishResults replaces items, the list
 * that is shown and clicked. No method resets allItems, so the search source stays the list
 * captured first.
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
import app.model.BaseEntity;
import ru.galralix.medonline.activity.Record.TimeSelect.TimeSelectActivity;
import util.ResourceUtils;

import ru.galralix.medonline.R;

public class TitleFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    /**
     * Search source; it stays empty until the first filter run copies the items reference into it.
     */
    protected ArrayList allItems;
    protected ArrayList items;

    public TitleFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.allItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(TitleViewHolder holder, int position) {
        BaseEntity item = ((BaseEntity)this.items.get(position));
        holder.titleView.setText(item.getName());

        // The activity is fixed for the adapter's life, so either every row turns green or none is
        // coloured here and the layout's own text colour stays.
        if(this.activity instanceof TimeSelectActivity) {
            holder.titleView.setTextColor(ResourceUtils.getColor(R.color.green));
        }
    }

    @Override public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);

        return new TitleViewHolder(v);
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public Filter getFilter() {
        return new TitleFilter();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((TitleViewHolder)holder), position);
    }



    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public BaseEntity selectedRecord;
        public TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.titleView = (TextView)itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The entry is read from items, the filtered list on screen, at the holder's
                    // current position.
                    selectedRecord = ((BaseEntity)items.get(getAdapterPosition()));
                    listener.onItemChosen(selectedRecord);
                }
            });
        }
    }


    public class TitleFilter extends Filter {
        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // Assigning shares the list object, so allItems and items are the same list until
            // publishResults replaces items.
            if(allItems.size() == 0) {
                allItems = items;
            }

            if(constraint != null) {
                if(allItems.size() > 0) {
                    for(Object item : allItems) {
                        // Name and query are lowercased in the default locale; the query "ABC"
                        // matches a name containing "abc", and an empty query matches every item.
                        if(((BaseEntity)item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
            // can change anywhere.
            items = ((ArrayList)results.values);
            notifyDataSetChanged();
        }
    }

}
