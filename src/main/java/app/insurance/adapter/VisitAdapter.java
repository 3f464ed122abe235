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

import app.model.Ticket;

import app.insurance.listeners.CitySelectListener;

import util.ResourceUtils;

import ru.galralix.medonline.R;

/**
 * Shows the ticket list. A tap reports the ticket through onTicketClick, and a long press reports
 * it through onTicketLongClick with its position. Filtering by title replaces the list that is shown.
 */
public class VisitAdapter extends RecyclerView.Adapter implements Filterable {

    protected ArrayList<Ticket> items = new ArrayList<>();
    protected ArrayList<Ticket> allItems = new ArrayList<>();
    protected Activity activity;
    private CitySelectListener listener;

    /**
     * The caller's list is kept by reference, so later changes to it appear only after a notify
     * call.
     */
    public VisitAdapter(Activity context, ArrayList<Ticket> items, CitySelectListener listener) {
        this.activity = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public VisitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.visit_ticket_item,parent,false);
        return new VisitHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVisit((VisitHolder) holder, position);
    }

    public void bindVisit (VisitHolder visitHolder, int pos){
        Ticket ticket = items.get(pos);
        // Tickets with status 0 get red title and status text; others get the detail line's
        // colour back, since rows are recycled.
        if (ticket.getActual() == 0){
            int color = ResourceUtils.getColor(R.color.red);
            visitHolder.statusView.setTextColor(color);
            visitHolder.titleView.setTextColor(color);
        } else {
            visitHolder.statusView.setTextColor(visitHolder.detailView.getTextColors());
            visitHolder.titleView.setTextColor(visitHolder.detailView.getTextColors());
        }
        visitHolder.titleView.setText(ticket.getName());
        String statusTitle;
        if (ticket.getPaid()) {
            statusTitle = "ПЛАТНОЕ посещение ";
        } else {
            statusTitle = "Посещение ";
        }
        // Builds a line such as "Посещение <date> <time>", with the ПЛАТНОЕ prefix for paid
        // visits.
        StringBuilder statusBuilder = new StringBuilder(statusTitle).append(ticket.getDate()).append(" ").append(ticket.getTime());
        visitHolder.statusView.setText(statusBuilder.toString());
        StringBuilder detail = new StringBuilder(ticket.getSpecialty()).append(" ").append(ticket.getDoctorName());
        visitHolder.detailView.setText(detail.toString());
        String room = ticket.getCabinet();
        visitHolder.roomView.setText("Каб.: " + room);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * pos must be in 0..size-1, or ArrayList throws. The ticket also leaves the filter's source.
     * The rows after pos are rebound so they show the shifted tickets.
     */
    public void removeItem(int pos) {
        allItems.remove(items.remove(pos));
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }

    /**
     * This does not notify, so the caller must refresh the view itself. The next filter run takes
     * these items as its source.
     */
    public void setItems(ArrayList<Ticket> items) {
        this.items = items;
        this.allItems = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return new VisitFilter();
    }

    public class VisitHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView detailView;
        public TextView roomView;
        private final Context context;

        public VisitHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
            detailView = (TextView) itemView.findViewById(R.id.item_detail);
            roomView = (TextView) itemView.findViewById(R.id.item_room);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the ticket matches the current list
                    // after removals or filtering. A row with no position yet (or removed) is
                    // ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Ticket ticket = items.get(getAdapterPosition());
                    listener.onTicketClick(ticket);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                    Ticket ticket = items.get(getAdapterPosition());
                    listener.onTicketLongClick(getAdapterPosition(), ticket);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    public class VisitFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new Filter.FilterResults();
            ArrayList<Ticket> filtered = new ArrayList<>();
            // The first run after construction or setItems keeps the current items as the source.
            // Later runs search that source, not the previously filtered result.
            if (allItems.size() == 0) {
                allItems = items;
            }

            if (charSequence != null) {
                if (allItems.size() > 0) {
                    for (Ticket ticket : allItems) {
                        // The match is a case-insensitive substring match on the title. An empty
                        // query keeps every ticket.
                        if (ticket.getName().toLowerCase().contains(charSequence.toString().toLowerCase())){
                            filtered.add(ticket);
                        }
                    }
                }
                filterResults.values = filtered;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Filter runs this on the main thread, after performFiltering has run in the
            // background.
            items = (ArrayList<Ticket>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
