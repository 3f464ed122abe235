/*
 * Searchable variant of the list dialog: TitleFilterAdapter shows the items, and filterItems runs
 * the adapter's filter on a query. The searchActive flag links the list to MoFindUIActivity's
 * search UI. It turns true when the view is created, which also resets the host's search view, and
 * false once an item is chosen. While it is true, onResume hides the host's search item and sets
 * its screen title; otherwise a CallingDoctorFormActivity host gets its title reset.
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
import ru.galralix.medonline.activity.Record.MoFindUIActivity;

import app.insurance.adapter.TitleFilterAdapter;
import app.insurance.listeners.ItemSelectListener;
import app.model.BaseEntity;

import androidx.fragment.app.DialogFragment;

public class SearchListFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private TitleFilterAdapter adapter;
    private Activity activity;
    private ArrayList items = new ArrayList();
    private LinearLayoutManager layoutManager;

    private ItemSelectListener itemListener;
    /**
     * True from onViewCreated until an item is chosen, and it picks which branch of onResume runs.
     */
    private boolean searchActive;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        layoutManager = new LinearLayoutManager(activity);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TitleFilterAdapter(activity, items, new SearchItemActionListener());
        recyclerView.setAdapter(adapter);
        searchActive = true;
        if (activity instanceof MoFindUIActivity) {
            MoFindUIActivity moFindUIActivity = (MoFindUIActivity) activity;
            moFindUIActivity.resetSearchView();
        }
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void filterItems(String query) {
        // Before onViewCreated there is no adapter, so a query sent then is dropped, not kept for
        // later.
        if (adapter != null) {
            // Android's Filter does its work off the calling thread and publishes the results
            // afterwards, so the list changes after this call returns.
            adapter.getFilter().filter(query);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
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
        // Once an item has been chosen, a MoFindUIActivity host falls through to the else branch
        // on later resumes.
        if (searchActive && activity instanceof MoFindUIActivity) {
            MoFindUIActivity moFindUIActivity = (MoFindUIActivity) this.activity;
            if (moFindUIActivity == null) return;
            // searchItem is null-checked, and the title is set whether or not it exists.
            if (null != moFindUIActivity.searchItem) {
                moFindUIActivity.searchItem.setVisible(false);
            }
            moFindUIActivity.setTitle(moFindUIActivity.screenTitle);
        } else if (activity instanceof CallingDoctorFormActivity) {
            CallingDoctorFormActivity callingDoctorFormActivity = (CallingDoctorFormActivity) this.activity;
            callingDoctorFormActivity.setTitle(callingDoctorFormActivity.title);
        }
    }


    private class SearchItemActionListener implements ItemSelectListener {

        @Override
        public void onItemChosen(BaseEntity entity) {
            itemListener.onItemChosen(entity);
            recyclerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            recyclerView.setVisibility(View.GONE);
            // Clearing the flag stops later onResume calls from hiding the search item and
            // resetting the screen title.
            searchActive = false;
        }
    }

}
