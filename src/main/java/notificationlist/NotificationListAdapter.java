// Lists the local notifications (Attributes): title and date, unread ones in bold. Tap opens, long press deletes.
package notificationlist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.insurance.listeners.IdActionListener;
import app.model.Attributes;

import ru.galralix.medonline.R;

/**
 * Works over an untyped list whose elements onBindViewHolder casts to Attributes, so any other
 * element type fails there with ClassCastException. Taps and long presses report only an adapter
 * position, so the listener must resolve it against the same list this adapter shows.
 */
public class NotificationListAdapter extends RecyclerView.Adapter {
    private IdActionListener listener;
    protected Context context;
    protected ArrayList items;

    public NotificationListAdapter(Context context, ArrayList items, IdActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces only the list reference; the caller notifies the adapter.
     */
    public void setItems(ArrayList items) {
        // From now on getItemCount and binding read the new list. Until the caller notifies the
        // adapter, the rows on screen can disagree with it.
        this.items = items;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationHolder notificationHolder = (NotificationHolder) holder;
        Attributes notification = (Attributes) items.get(position);
        notificationHolder.titleView.setText(notification.getTitle());
        notificationHolder.dateView.setText(notification.getDate());
        // Both styles are set every time because holders are recycled, so a reused row that was
        // bold would otherwise stay bold.
        notificationHolder.titleView.setTypeface(null, notification.isRead() ? Typeface.NORMAL : Typeface.BOLD);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class NotificationHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView dateView;

        public NotificationHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.notificationTitle);
            dateView = (TextView) itemView.findViewById(R.id.notificationDate);
            // The position is read at click time, so it matches the list after removals and moves.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                    // removed, and the listener receives that value as it is.
                    listener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(getAdapterPosition());
                    // Consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }
}
