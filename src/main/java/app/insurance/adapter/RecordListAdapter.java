package app.insurance.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.insurance.listeners.IdSelectionListener;
import app.model.CallDoctorRecord;

/**
 * Lists CallDoctorRecord items. Every entry must be one, since binding casts it. A click reports
 * the row through onItemClick and a long click through onItemLongClick.
 */
public class RecordListAdapter extends RecyclerView.Adapter {
    private IdSelectionListener listener;
    protected Activity activity;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static IdSelectionListener getListener(RecordListAdapter adapter) {
        return adapter.listener;
    }

    public RecordListAdapter(Activity activity, ArrayList items, IdSelectionListener listener) {
        super();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Fills one row with three lines: the date and short request time joined by a space, the
     * medical organisation, and the status line.
     */
    public void bindRecord(RecordViewHolder holder, int position) {
        CallDoctorRecord item = ((CallDoctorRecord)this.items.get(position));
        StringBuilder date = new StringBuilder(item.getDate())
                .append(" ")
                .append(item.getShortRequestTime());

        holder.titleView.setText(date.toString());
        holder.nameView.setText(item.getMedicalOrg());

        StringBuilder detail = new StringBuilder(item.getStatus());
        String comment = item.getComment();

        // The comment must not be null. An empty comment leaves the status alone; otherwise the
        // line reads "status: comment".
        if(comment.length() > 0) {
            detail.append(": ")
                .append(comment);
        }

        holder.detailView.setText(detail.toString());
    }

    @Override public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427328, parent, false);

        RecordViewHolder holder = new RecordViewHolder(v);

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
        this.bindRecord(((RecordViewHolder)holder), position);
    }



    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView titleView;
        public TextView detailView;
        private final Context context;

        public RecordViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(2131231378);
            this.titleView = itemView.findViewById(2131231356);
            this.detailView = itemView.findViewById(2131231398);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    RecordListAdapter.getListener(RecordListAdapter.this).onItemClick(RecordViewHolder.this.getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    RecordListAdapter.getListener(RecordListAdapter.this).onItemLongClick(RecordViewHolder.this.getAdapterPosition());
                    // Returning true consumes the long click, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });
        }
    }

}
