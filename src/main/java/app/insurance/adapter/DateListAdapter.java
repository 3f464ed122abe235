/*
 * Turns ClinicInfo slots into rows showing day, weekday, hours and a badge, colouring each row by
 * whether tickets are free. bindRecord does all the work on each bind: it parses the slot date,
 * formats it in the default locale, picks colours from the ticket and quota counts and shows the
 * badge for positive reception types. The holder wires a click that looks the slot up by adapter
 * position and hands it to the listener.
 */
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

import ru.galralix.medonline.R;

/**
 * Lists ClinicInfo items, one row per date. A click reports the item through onItemChosen.
 */
public class DateListAdapter extends RecyclerView.Adapter {
    private ItemSelectListener listener;
    protected Activity activity;
    protected ArrayList items;

    public DateListAdapter(Activity activity, ArrayList items, ItemSelectListener listener) {
        super();
        this.items = new ArrayList();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(DateViewHolder holder, int position) {
        String dayText;
        ClinicInfo slot = ((ClinicInfo)this.items.get(position));
        // A fresh Calendar for each bind receives the parsed date; only its date fields are read
        // when formatting.
        Calendar calendar = Calendar.getInstance();
        // The date must be in yyyy-MM-dd form. Day and month names come out in the default
        // locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(dateFormat.parse(slot.getDate()));
            // %1$td prints the two-digit day of month and %1$tb the abbreviated month name, both
            // read from the single Calendar argument.
            dayText = String.format("%1$td %1$tb", new Object[]{calendar});
            // %1$ta gives the abbreviated weekday name, here followed by a comma; the next line
            // uppercases only its first character, so a name that starts in lowercase is shown
            // capitalised.
            String weekday = String.format("%1$ta,", new Object[]{calendar});
            holder.weekdayView.setText(weekday.substring(0, 1).toUpperCase() + weekday.substring(1));
        }
        catch(ParseException e) {
            // The trace is only printed; binding carries on with placeholder text instead of
            // failing the row.
            e.printStackTrace();
            // An unparseable date shows "---" with an empty weekday.
            dayText = "---";
            holder.weekdayView.setText("");
        }

        // A row with no free tickets, or with any used quota, uses the first colour pair. Only free
        // tickets with no used quota use the second pair.
        if((slot.getFreeTickets() <= 0) || (slot.getQuotaUsed() != 0)) {
            holder.dayView.setTextColor(ResourceUtils.getColor(R.color.text_second));
            holder.hoursView.setTextColor(ResourceUtils.getColor(R.color.gray));
        }
        else {
            holder.dayView.setTextColor(ResourceUtils.getColor(R.color.green));
            holder.hoursView.setTextColor(ResourceUtils.getColor(R.color.green));
        }

        // Visibility is set in both branches, so a recycled holder drops a badge left over from
        // its previous slot.
        if(slot.getReceptionType() > 0) {
            holder.badgeView.setVisibility(View.VISIBLE);
        }
        else {
            holder.badgeView.setVisibility(View.GONE);
        }

        // Day text is set after the colour choice, but both come from the same slot, so order does
        // not matter here.
        holder.dayView.setText(dayText);
        // Start and end times are shown as given, joined by " - ".
        holder.hoursView.setText(slot.getStartTime() + " - " + slot.getEndTime());
    }

    @Override public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date, parent, false);

        return new DateViewHolder(v);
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
            this.dayView = (TextView)itemView.findViewById(R.id.row_day);
            this.weekdayView = (TextView)itemView.findViewById(R.id.row_weekday);
            this.hoursView = (TextView)itemView.findViewById(R.id.row_info);
            this.badgeView = (ImageView)itemView.findViewById(R.id.row_badge);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A row with no position yet (during layout) is ignored.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ClinicInfo selected = ((ClinicInfo)items.get(getAdapterPosition()));
                    listener.onItemChosen(selected);
                }
            });
        }
    }

}
