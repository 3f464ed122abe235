/*
 * Dialog fragment that shows a list in a RecyclerView through ColoredFilterAdapter and forwards
 * the chosen item to the host activity, which must implement ItemSelectListener. setItems has to
 * be called before the view is created, because onViewCreated hands the current list to the
 * adapter once. After a choice the list fades out and is hidden. When the host is a
 * CallingDoctorFormActivity, each resume resets its title.
 */
package app.insurance.smo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.CallingDoctor.CallingDoctorFormActivity;

import app.insurance.adapter.ColoredFilterAdapter;
import app.insurance.listeners.ItemSelectListener;
import app.model.BaseEntity;

import androidx.fragment.app.DialogFragment;

public class PrimitiveListFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private ColoredFilterAdapter adapter;
    private Activity activity;
    /**
     * Starts empty, so a fragment shown without setItems displays an empty list.
     */
    private ArrayList items = new ArrayList();
    private LinearLayoutManager layoutManager;

    private ItemSelectListener itemListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // activity is captured in onCreate, which runs before onViewCreated, so it is already set
        // here.
        layoutManager = new LinearLayoutManager(activity);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Tells RecyclerView that its own size does not depend on adapter content, so item changes
        // do not trigger a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ColoredFilterAdapter(activity, items, new ItemActionListener());
        recyclerView.setAdapter(adapter);
    }

    public void setItems(ArrayList items) {
        // Replaces only this field's reference; once onViewCreated has run, the adapter keeps the
        // earlier list, so a later call does not change what is shown.
        this.items = items;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the host, so a wrong host fails at
            // attach time instead of at the first choice.
            this.itemListener = (ItemSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ItemSelectListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // instanceof is false for null, so this is skipped when no activity was captured.
        if (activity instanceof CallingDoctorFormActivity) {
            CallingDoctorFormActivity callingDoctorFormActivity = (CallingDoctorFormActivity) activity;
            callingDoctorFormActivity.setTitle(callingDoctorFormActivity.title);
        }
    }

    private class ItemActionListener implements ItemSelectListener {

        @Override
        public void onItemChosen(BaseEntity entity) {
            // The host is notified first, then the list fades and hides; nothing in this fragment
            // shows it again.
            itemListener.onItemChosen(entity);
            recyclerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            recyclerView.setVisibility(View.GONE);
        }
    }


}
