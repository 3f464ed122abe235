/*
 * Shows SmoItem entries as name and value pairs and reports a tapped entry through onSmoSelected.
 * bindRecord fills the two text views from the item at the bound position; the click handler reads
 * the entry from items at the holder's current position and keeps it in selectedRecord before
 * reporting it.
 */
package app.insurance.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.insurance.listeners.SmoSelectListener;
import app.model.SmoItem;

import ru.galralix.medonline.R;

public class SimpleTextAdapter extends RecyclerView.Adapter {
    private SmoSelectListener listener;
    protected Activity activity;
    protected ArrayList items;

    public SimpleTextAdapter(Activity activity, ArrayList items, SmoSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.activity = activity;
        // The passed list replaces the empty one made just above and is kept by reference.
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(TextViewHolder holder, int position) {
        SmoItem item = ((SmoItem)this.items.get(position));
        holder.nameView.setText(item.getName());
        holder.valueView.setText(item.getValue());
    }

    @Override public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_smo, parent, false);

        return new TextViewHolder(v);
    }

    /**
     * Swaps the list by reference without notifying RecyclerView; the caller refreshes the view
     * afterwards.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((TextViewHolder)holder), position);
    }



    public class TextViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        /**
         * The entry this holder last reported on click; binding does not update it.
         */
        public SmoItem selectedRecord;
        public TextView nameView;
        public TextView valueView;

        public TextViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(R.id.row_title);
            this.valueView = (TextView)itemView.findViewById(R.id.row_value);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedRecord = ((SmoItem)items.get(getAdapterPosition()));
                    listener.onSmoSelected(selectedRecord);
                }
            });
        }
    }

}
