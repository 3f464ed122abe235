/*
 * Shows call-a-doctor records as rows of date and time, medical organisation, and status with an
 * optional comment. Clicks do not pass the record: the listener receives only the adapter position
 * and resolves it against a list in the same order as items. setItems replaces the list by
 * reference without notifying RecyclerView.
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

import app.insurance.listeners.IdSelectionListener;
import app.model.CallDoctorRecord;

import ru.galralix.medonline.R;

/**
 * Lists CallDoctorRecord items. Every entry must be one, since binding casts it. A click reports
 * the row through onItemClick and a long click through onItemLongClick.
 */
public class RecordListAdapter extends RecyclerView.Adapter {
    private IdSelectionListener listener;
    protected Activity activity;
    protected ArrayList items;

    public RecordListAdapter(Activity activity, ArrayList items, IdSelectionListener listener) {
        super();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(RecordViewHolder holder, int position) {
        CallDoctorRecord item = ((CallDoctorRecord)this.items.get(position));
        // Date and short request time are joined by one space.
        StringBuilder date = new StringBuilder(item.getDate())
                .append(" ")
                .append(item.getShortRequestTime());

        holder.dateView.setText(date.toString());
        holder.orgView.setText(item.getMedicalOrg());

        StringBuilder status = new StringBuilder(item.getStatus());
        String comment = item.getComment();

        // The comment must be non-null, since length() is called on it; status "S" with comment
        // "c" gives "S: c", while an empty comment leaves just "S".
        if(comment.length() > 0) {
            status.append(": ")
                .append(comment);
        }

        holder.statusView.setText(status.toString());
    }

    @Override public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);

        return new RecordViewHolder(v);
    }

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
        public TextView orgView;
        public TextView dateView;
        public TextView statusView;
        private final Context context;

        public RecordViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.orgView = itemView.findViewById(R.id.row_org);
            this.dateView = itemView.findViewById(R.id.row_date);
            this.statusView = itemView.findViewById(R.id.row_status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is passed as returned, which is RecyclerView.NO_POSITION (-1)
                    // while the row has no position.
                    listener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    listener.onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long click, so no plain click follows it.
                    return true;
                }
            });
        }
    }

}
