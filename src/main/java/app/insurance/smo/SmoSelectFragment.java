/*
 * Shows a dialog listing SmoItem entries fetched from the server and hands the one tapped to the
 * host activity. onAttach requires the host to implement SmoSelectListener. onCreate swaps the
 * activity title, and onViewCreated sets up the list and starts the request. The response callback
 * either fills a SimpleTextAdapter or writes a message into emptyView. A tap goes through the
 * inner SmoItemListener, which forwards the item to the host, restores the title and dismisses the
 * dialog; onDestroy restores the title once more.
 */
package app.insurance.smo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.galralix.medonline.R;
import app.insurance.adapter.SimpleTextAdapter;
import app.insurance.listeners.SmoSelectListener;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.model.SmoItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmoSelectFragment extends DialogFragment {

    /**
     * Set in onCreate and used afterwards for the layout manager, the request, error display and
     * both title restores, so it must be set before onViewCreated runs.
     */
    private Activity activity;

    /**
     * The title that was showing before the picker opened; it is written back on selection and in
     * onDestroy.
     */
    private CharSequence title;

    private SimpleTextAdapter adapter;

    private RecyclerView recyclerView;

    private AQuery request;

    private LinearLayoutManager layoutManager;

    /**
     * The host activity cast in onAttach; SmoItemListener forwards each choice to it.
     */
    private SmoSelectListener listener;

    protected ProgressBar progressBar;

    protected TextView emptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Uses the activity captured in onCreate, which the fragment lifecycle runs before
        // onViewCreated.
        layoutManager = new LinearLayoutManager(activity);

        progressBar = view.findViewById(R.id.loadingPanel);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView = view.findViewById(R.id.list_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Runs on every view creation, so a recreated dialog fetches the list again instead of
        // keeping the old one.
        requestCompanies();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves the activity's current title before it is replaced (after recreation, the one saved
        // before), so it is restored however the picker closes.
        activity = getActivity();
        title = savedInstanceState == null ? activity.getTitle() : savedInstanceState.getCharSequence("title");
        activity.setTitle("Выбор СМО");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putCharSequence("title", title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed by a choice, by back or for recreation.
        activity.setTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails at once with a message naming
            // that host, rather than later on the first tap.
            listener = (SmoSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SmoSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smo_select, null);
    }

    private void requestCompanies() {
        // Stays visible until the callback runs, whatever status it brings.
        progressBar.setVisibility(View.VISIBLE);
        AjaxCallback callback = new AjaxCallback() {
            @Override
            public void callback(String url, Object json, AjaxStatus status) {
                // The request asks for JSONObject.class, so the result object is cast to that type
                // here.
                handleResponse(url, (JSONObject)json, status);
            }

            public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                progressBar.setVisibility(View.GONE);
                // Only status 200 is parsed; any other code is passed to
                // ApiClientHelper.showError, and the list stays empty.
                if (status.getCode() == 200) {
                    try {
                        populateCompanyList(json);
                    } catch (JSONException e) {
                        // Only a non-object value under items or items.item gets here; errors
                        // inside the entry loop are caught in populateCompanyList.
                        emptyView.setText("Не удалось загрузить список страховых компаний. Обратитесь в службу технической поддержки");
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ApiClientHelper.showError(activity, status);
                }
            }
        };
        // The callback is configured before it is handed to ajax, so the setup applies to this
        // request.
        ApiClientHelper.setupHttpClient(callback);
        request = new AQuery(activity);
        // The request is asynchronous: this method returns at once and handleResponse runs later
        // with the result.
        request.ajax(ApiUrls.smoUrl(), JSONObject.class, callback);
    }

    private void populateCompanyList(JSONObject json) throws JSONException {

        ArrayList smoItems = new ArrayList();

        // When either key is missing, the method returns without setting an adapter or changing
        // emptyView.
        if (json.has("items") && json.getJSONObject("items").has("item")) {
            JSONObject items = json.getJSONObject("items").getJSONObject("item");
            Iterator<String> keys = items.keys();
            // A JSONException ends the loop but keeps what was added; if the third entry lacks a
            // title, the first two are still shown.
            try {
                while (keys.hasNext()) {
                    Object entry = items.get(keys.next());
                    // Values that are not objects are skipped. Each object must hold an smo object
                    // with code_umi, title and region_name.
                    if (entry instanceof JSONObject) {
                        JSONObject smo = ((JSONObject)entry).getJSONObject("smo");
                        smoItems.add(new SmoItem(smo.getInt("code_umi"), smo.getString("title"), smo.getString("region_name")));
                    }
                }
            } catch (JSONException e) {

            }

            if (smoItems.size() > 0) {
                // Taps in the list reach SmoItemListener, which in turn calls the host listener.
                adapter = new SimpleTextAdapter(activity, smoItems, new SmoItemListener());
                adapter.setItems(smoItems);
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);
            } else {
                emptyView.setText("Нет данных для отображения.");
            }

        }
    }


    private class SmoItemListener implements SmoSelectListener {
        @Override
        public void onSmoSelected(SmoItem item) {

            // The host is told first, then the title is restored and the dialog dismissed; the
            // dismissal leads to onDestroy, which sets the same title again.
            listener.onSmoSelected(item);
            activity.setTitle(title);
            dismiss();

        }
    }
}
