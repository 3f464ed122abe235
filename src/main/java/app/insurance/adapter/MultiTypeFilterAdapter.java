/*
 * Shows Doctor entries in two kinds of row: header rows with an address and phone, and doctor rows
 * with name, specialty, branch and district, chosen per entry by its view type flag.
 * getItemViewType decides the type, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder casts the holder by that type and binds the entry at the position. ItemFilter
 * narrows items to entries whose name contains the query, searching the source captured in
 * allItems. Only doctor rows take clicks; header rows have no listener.
 */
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

import ru.galralix.medonline.R;

public class MultiTypeFilterAdapter extends RecyclerView.Adapter implements Filterable {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList allItems;
    protected ArrayList items;

    public MultiTypeFilterAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        // allItems starts empty, which the filter reads as meaning no source list has been
        // captured yet.
        this.allItems = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    // The next filter run captures these items as its source.
    public void setItems(ArrayList items) {
        this.items = items;
        this.allItems = new ArrayList();
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    // Items whose flag is 1 use the header layout (view type 1).
    @Override public int getItemViewType(int position) {
        // Any flag other than 1, such as 0 or 2, maps to type 0, the doctor row.
        return ((Doctor)this.items.get(position)).getViewType() != 1 ? 0 : 1;
    }

    @Override public Filter getFilter() {
        return new ItemFilter();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own type is used, which matches the type onCreateViewHolder built it for; a
        // type other than 0 or 1 binds nothing.
        int viewType = holder.getItemViewType();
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doctor, parent, false);
        RecyclerView.ViewHolder holder = null;

        // Type 1 gets a HeaderViewHolder on item_doctor_header; every other type gets an
        // ItemViewHolder on item_doctor.
        if(viewType != 1) {
            holder = new ItemViewHolder(v);
        } else {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doctor_header, parent, false);
            holder = new HeaderViewHolder(headerView);
        }
        return holder;
    }



    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView addressView;
        private TextView phoneView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.addressView = (TextView)itemView.findViewById(R.id.row_address);
            this.phoneView = (TextView)itemView.findViewById(R.id.row_phone);
        }

        public void bindItem(Doctor item) {
            this.addressView.setText(item.getAddress());
            this.phoneView.setText(item.getPhone());
        }
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView specialtyView;
        private TextView districtView;
        private TextView nameView;
        private TextView branchView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.row_title);
            this.specialtyView = (TextView)itemView.findViewById(R.id.row_specialty);
            this.branchView = (TextView)itemView.findViewById(R.id.row_branch);
            this.districtView = (TextView)itemView.findViewById(R.id.row_district);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Doctor selected = ((Doctor)items.get(getAdapterPosition()));
                    listener.onItemChosen(selected);
                }
            });
        }

        /**
         * Every field is written on each bind, so a recycled holder shows nothing from its
         * previous doctor.
         */
        public void bindItem(Doctor item) {
            this.nameView.setText(item.getName());
            this.specialtyView.setText(item.getSpecialty());

            // Visibility is set in both branches, so a recycled row never keeps the branch line of
            // an earlier doctor.
            if(item.getBranchTitle() != null) {
                this.branchView.setText(item.getBranchTitle());
                this.branchView.setVisibility(View.VISIBLE);
            }
            else {
                this.branchView.setVisibility(View.GONE);
            }

            // Null, empty, the text "null" and "0" all count as no district and clear the field; a
            // district "12" shows as "Участок: 12".
            if((item.getDistrict() == null) || (item.getDistrict().length() <= 0) || "null".equals(item.getDistrict()) || "0".equals(item.getDistrict()) || "".equals(item.getDistrict())) {
                this.districtView.setText("");
            }
            else {
                StringBuilder text = new StringBuilder("Участок: ").append(item.getDistrict());
                this.districtView.setText(text);
            }
        }
    }



    public class ItemFilter extends Filter {
        @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            List filteredList = new ArrayList();

            // The first run after construction or setItems captures the current items list as the
            // search source. Later runs
            // search that captured list rather than the narrowed one, so widening the query brings
            // rows back.
            if(allItems.size() == 0) {
                allItems = items;
            }

            // An empty query is contained in every name, so it returns every entry that has a
            // name.
            if(constraint != null) {
                if(allItems.size() > 0) {
                    for(Object item : allItems) {
                        // Entries with a null name are skipped, so they never appear in a filtered
                        // result; a header entry without a name drops out as soon as any query is
                        // applied.
                        if(((Doctor)item).getName() != null) {
                            // Name and query are both lowercased in the default locale, so the
                            // query "ABC" matches a name containing "abc".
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
            // allItems untouched.
            items = ((ArrayList)results.values);
            // The view types are recomputed from the new list, so header rows in the result keep
            // their header layout.
            notifyDataSetChanged();
        }
    }

}
