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

/**
 * Lists SmoItem name and value pairs. A click reports the item through onSmoSelected.
 */
public class SimpleTextAdapter extends RecyclerView.Adapter {
    private SmoSelectListener listener;
    protected Activity activity;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static SmoSelectListener getListener(SimpleTextAdapter adapter) {
        return adapter.listener;
    }

    public SimpleTextAdapter(Activity activity, ArrayList items, SmoSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(TextViewHolder holder, int position) {
        SmoItem item = ((SmoItem)this.items.get(position));
        holder.nameView.setText(item.getName());
        holder.valueView.setText(item.getValue());
    }

    @Override public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427338, parent, false);

        TextViewHolder holder = new TextViewHolder(v);

        return holder;
    }

    /**
     * Replaces only the list reference, so the caller must notify the adapter before the rows
     * change.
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
        public SmoItem selectedRecord;
        public TextView nameView;
        public TextView valueView;

        public TextViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(2131231379);
            this.valueView = (TextView)itemView.findViewById(2131231385);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores the clicked item on the holder and then passes it on. The lookup
                    // reads the adapter's current list.
                    TextViewHolder.this.selectedRecord = ((SmoItem)TextViewHolder.this.getOuter().items.get(TextViewHolder.this.getAdapterPosition()));
                    SimpleTextAdapter.getListener(SimpleTextAdapter.this).onSmoSelected(TextViewHolder.this.selectedRecord);
                }
            });
        }

        final SimpleTextAdapter getOuter() {
            return SimpleTextAdapter.this;
        }
    }

}
