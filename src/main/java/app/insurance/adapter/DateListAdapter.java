package app.insurance.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.insurance.listeners.ItemSelectListener;
import app.model.ClinicInfo;
import util.ResourceUtils;

/**
 * Lists ClinicInfo items, one row per date. A click reports the item through onItemChosen.
 */
public class DateListAdapter extends RecyclerView.Adapter {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList items;

    // Lets the view holders reach the private listener.
    static ItemSelectListener getListener(DateListAdapter adapter) {
        return adapter.listener;
    }

    public DateListAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(DateViewHolder holder, int position) {
        String title;
        ClinicInfo slot = ((ClinicInfo)this.items.get(position));
        Calendar calendar = Calendar.getInstance();
        // The date must be in yyyy-MM-dd form. Day and month names come out in the default
        // locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(dateFormat.parse(slot.getDate()));
            // Gives the zero-padded day of month and the abbreviated month name; for example, day
            // 5 of March reads "05 Mar" in an English locale.
            title = String.format("%1$td %1$tb", new Object[]{calendar});
            String weekday = String.format("%1$ta,", new Object[]{calendar});
            // The abbreviated weekday carries a trailing comma, and its first letter is
            // upper-cased because some locales return weekday names in lower case.
            holder.weekdayView.setText(weekday.substring(0, 1).toUpperCase() + weekday.substring(1));
        }
        catch(ParseException e) {
            e.printStackTrace();
            // An unparseable date shows "---" with an empty weekday.
            title = "---";
            holder.weekdayView.setText("");
        }

        // A row with no free tickets, or with any used quota, uses the first colour pair. Only free
        // tickets with no used quota use the second pair.
        if((slot.getFreeTickets() <= 0) || (slot.getQuotaUsed() != 0)) {
            holder.dayView.setTextColor(ResourceUtils.getColor(2131034160));
            holder.hoursView.setTextColor(ResourceUtils.getColor(2131034211));
        }
        else {
            holder.dayView.setTextColor(ResourceUtils.getColor(2131034207));
            holder.hoursView.setTextColor(ResourceUtils.getColor(2131034207));
        }

        if(slot.getReceptionType() > 0) {
            holder.badgeView.setVisibility(View.VISIBLE);
        }
        else {
            holder.badgeView.setVisibility(View.GONE);
        }

        holder.dayView.setText(title);
        holder.hoursView.setText(slot.getStartTime() + " - " + slot.getEndTime());
    }

    @Override public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131427330, parent, false);

        DateViewHolder holder = new DateViewHolder(v);

        return holder;
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((DateViewHolder)holder), position);
    }



    public class DateViewHolder extends RecyclerView.ViewHolder {
        public ImageView badgeView;
        public TextView dayView;
        public TextView hoursView;
        public TextView weekdayView;

        public DateViewHolder(View itemView) {
            super(itemView);
            this.dayView = (TextView)itemView.findViewById(2131231355);
            this.weekdayView = (TextView)itemView.findViewById(2131231357);
            this.hoursView = (TextView)itemView.findViewById(2131231400);
            this.badgeView = (ImageView)itemView.findViewById(2131231033);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(DateViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ClinicInfo selected = ((ClinicInfo)DateViewHolder.this.getOuter().items.get(DateViewHolder.this.getAdapterPosition()));
                    DateListAdapter.getListener(DateListAdapter.this).onItemChosen(selected);
                }
            });
        }

        final DateListAdapter getOuter() {
            return DateListAdapter.this;
        }
    }

}
