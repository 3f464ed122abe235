/*
 * Shows PatientInfo records as rows with a full name, birthday and a gender icon, and routes
 * clicks and long clicks to a PatientActionListener. bindRecord builds each row from the item at
 * the bound position; both click handlers read the patient from the same items list by the
 * holder's current adapter position. setItems swaps that list without notifying RecyclerView, so
 * the caller triggers a refresh after calling it.
 */
package app.insurance.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.insurance.listeners.PatientActionListener;
import app.model.PatientInfo;

import ru.galralix.medonline.R;

/**
 * Lists PatientInfo items. A click passes the patient to onPatientClick and a long click passes
 * it to onPatientLongClick.
 */
public class ImageListAdapter extends RecyclerView.Adapter {
    private PatientActionListener listener;
    protected Activity activity;
    protected ArrayList items;

    public ImageListAdapter(Activity activity, ArrayList items, PatientActionListener listener) {
        super();
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void bindRecord(ImageViewHolder holder, int position) {
        PatientInfo patient = ((PatientInfo)this.items.get(position));
        // The name is the family name, a space and the first name, with the middle name appended
        // only when it is non-null and non-empty; family "A", first "B" and middle "" give "A B".
        StringBuilder name = new StringBuilder(patient.getFamilyName());
        name.append(" ");
        name.append(patient.getFirstName());
        if((patient.getMiddleName() != null) && (patient.getMiddleName().length() > 0)) {
            name.append(" ");
            name.append(patient.getMiddleName());
        }

        holder.nameView.setText(name.toString());
        holder.subtitleView.setText(patient.getBirthday());
        // The default icon is set before the gender check, so a recycled holder that last showed
        // the other icon is reset.
        holder.imageView.setImageResource(R.drawable.ic_patient);
        // Gender code 380 gets its own icon.
        if(patient.getGender().intValue() == 380) {
            holder.imageView.setImageResource(R.drawable.ic_patient_female);
        }

    }

    @Override public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient, parent, false);

        return new ImageViewHolder(v);
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override public int getItemCount() {
        return this.items.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRecord(((ImageViewHolder)holder), position);
    }


    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public TextView subtitleView;
        private final Context context;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.nameView = itemView.findViewById(R.id.row_name);
            this.subtitleView = (TextView)itemView.findViewById(R.id.row_subtitle);
            this.imageView = (ImageView)itemView.findViewById(R.id.row_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The patient is read from items at click time, so it reflects the list set
                    // most recently, even before a refresh.
                    PatientInfo selectedRecord = ((PatientInfo)items.get(getAdapterPosition()));
                    listener.onPatientClick(selectedRecord);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    PatientInfo selectedRecord = ((PatientInfo)items.get(getAdapterPosition()));
                    listener.onPatientLongClick(selectedRecord);
                    // Returning true consumes the long click, so the plain click does not also
                    // report onPatientClick.
                    return true;
                }
            });
        }
    }

}
