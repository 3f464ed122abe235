/*
 * Fetches the user's patient cards from the server and shows them in a list with swipe-to-refresh
 * and a button for adding a card. The flow runs from onCreate to reloadCards and requestCards,
 * then into the AQuery callback, which rebuilds the cards field and hands off to showCards. Every
 * card screen it opens uses request code 1. onActivityResult reloads the list when a child returns
 * a matching result code. The manualRefresh flag is shared between the swipe gesture and the
 * callback, and decides which spinner is shown.
 */
package ru.galralix.medonline.activity.Cards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import app.insurance.adapter.ImageListAdapter;
import app.insurance.listeners.PatientActionListener;
import app.model.PatientInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Record.MoFindUIActivity;

import util.ActivityGuard;
import util.CacheHelper;
import util.Dialogs;
import util.ResourceUtils;

/**
 * Lists the user's patient cards from the server. When the list comes back empty, the card editor
 * opens at once. Children started with request code 1 trigger a reload when they finish with
 * result code 1.
 */
public class CardsActivityMainClass extends BaseDrawerActivity implements View.OnClickListener {
	private RecyclerView recyclerView;
	/**
	 * Replaced by a new list at the start of each server response, so a failed request leaves it
	 * empty.
	 */
	private ArrayList cards = new ArrayList();
	private ImageListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Set by a swipe refresh and cleared in the response callback. While it is true, the top
	 * progress bar stays hidden, because the swipe layout shows its own spinner.
	 */
	private boolean manualRefresh;

	/**
	 * Returns true once per install when the stored "av" value is below 104, and raises it to 104
	 * at the same time. A missing key reads as 0, so the first run returns true. A stored 103 also
	 * returns true, and the next call returns false.
	 */
	private boolean checkVersionUpdate() {
		SharedPreferences prefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		int storedVersion = prefs.getInt("av", 0);
		if (storedVersion < 104) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("av", 104);
			editor.apply();
			return true;
		}
		return false;
	}

	/**
	 * The token must be non-null, since its length is read. A non-empty token also sends the
	 * device model with the request. reloadCards passes an empty string, so only the session
	 * cookie goes out.
	 */
	protected final void requestCards(final String fcm_token) {
		if (!manualRefresh) {
			progressBar.setVisibility(View.VISIBLE);
		}
		errorText.setVisibility(View.GONE);
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus response) {
				progressBar.setVisibility(View.GONE);
				hideRefreshing();
				manualRefresh = false;
				// The list is cleared before the status is checked, so every branch below starts
				// from no cards.
				cards = new ArrayList();
				if (!(response == null || response.getCode() != 200)) {
					JSONObject patientsJson = null;
					if (json != null) {
						// A 304 result ends the session and skips redrawing the list.
						if (json.has("result") && json.optInt("result") == 304) {
							CacheHelper.clear(activity);
						} else {
							try {
								// If "patient" is missing, the error text is shown and
								// patientsJson stays null. showCards then sees an empty list and
								// opens the card editor.
								patientsJson = json.getJSONObject("patient");
							} catch (JSONException e) {
								e.printStackTrace();
								errorText.setText(getResources().getString(R.string.no_found));
								errorText.setVisibility(View.VISIBLE);
							}
							if (patientsJson != null) {
								cards = PatientInfo.parsePatients(patientsJson);
							}
							showCards();
						}
					} else {
						// A 200 status with no JSON body shows a toast and closes the screen.
						Dialogs.showToast("Ошибка ответа сервера");
						finish();
					}
				} else {
					// A null status or any code other than 200 reaches this branch. The list is
					// not redrawn.
					ApiClientHelper.showError(activity, response);
				}
			}
		};
		errorText.setVisibility(View.GONE);
		ApiClientHelper.setupHttpClient(callback);
		// The session id from the base activity goes as the PHPSESSID cookie, so the server can
		// tie the request to the logged-in user.
		callback.cookie("PHPSESSID", sessionId);
		HashMap params = new HashMap();
		if (fcm_token.length() > 0) {
			params.put("fcm_token", fcm_token);
			params.put("device_model", Build.MODEL);
		}
		// A fresh AQuery replaces the one made in onCreate on every request.
		api = new AQuery(this);
		api.ajax(ApiUrls.userCardsUrl(), params, JSONObject.class, callback);
	}

	protected void reloadCards() {
		requestCards("");
	}

	public final void hideRefreshing() {
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Called by the swipe gesture. It routes through reloadCards, so a subclass override of
	 * reloadCards also applies here.
	 */
	public final void refreshFromServer() {
		manualRefresh = true;
		reloadCards();
	}

	/**
	 * Replaces the list without redrawing it. The next showCards call, or the next response,
	 * decides what is displayed.
	 */
	protected final void setCards(ArrayList cards) {
		this.cards = cards;
	}

	/**
	 * Empty here. A subclass can override it to add setup that runs after the add button is wired.
	 */
	protected void onPostSetup() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result whose code equals its request code reloads the list. For the screens
		// started here with 1, a result of 1 does it.
		if (requestCode == resultCode) {
			reloadCards();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_card) {
			PatientInfo cardModel = new PatientInfo();
			Intent intent = new Intent(activity, CardEditActivity.class);
			intent.putExtra("cardModel", cardModel);
			// A blank PatientInfo opens the editor in create mode, with request code 1 so the list
			// can reload afterwards.
			activity.startActivityForResult(intent, 1);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multipurpose_list);
		ensureLoggedIn();
		setupToolbar();
		setTitle(ResourceUtils.getString(R.string.title_activity_cards));

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btn_add_card);
		fab.setOnClickListener(this);

		// This hook runs before progressBar, errorText and the list views are looked up below.
		onPostSetup();

		api = new AQuery(this);

		progressBar = findViewById(R.id.para_progressBarTop);
		errorText = findViewById(R.id.para_tv_message);

		refreshLayout = findViewById(R.id.refreshLayout);
		// The layout may lack the refresh view or the list, so each is null-checked before it is
		// configured.
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(() -> {
				refreshFromServer();
			});
		}
		recyclerView = findViewById(R.id.rv_list);
		if (recyclerView != null) {
			recyclerView.setHasFixedSize(true);
		}
		if (recyclerView != null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		}
		if (recyclerView != null) {
			recyclerView.setItemAnimator(new DefaultItemAnimator());
		}
		progressBar.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		// finish() does not end onCreate, so the return skips the lines below, including reloadCards.
		if (intent.getExtras() != null && Objects.requireNonNull(intent.getExtras()).getBoolean("EXIT", false)) {
			finish();
			return;
		}
		// A value of 1 in "for_record" only changes the hint shown. Picking a card is still done
		// through the long-press listener.
		if (intent.getIntExtra("for_record", 0) == 1) {
			Dialogs.showToast("Выберите карту из списка для записи к врачу");
		}
		// Runs the one-time cleanup: it drops the "d" to "g" keys from the same preferences file,
		// then tells the user.
		if (checkVersionUpdate()) {
			SharedPreferences prefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("d");
			editor.remove("e");
			editor.remove("f");
			editor.remove("g");
			editor.apply();
			Dialogs.showToast("Обновление применено");
		}
		// Called before the card request, on every creation that was not cut short by "EXIT".
		loadUpdateInfo();
		reloadCards();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the cards entry in the drawer each time the screen comes back to the front.
		navigationMenu.findItem(R.id.nav_cards).setChecked(true);
	}

	private void showCards() {
		// An empty result, including a response with no "patient" object, opens the editor
		// immediately with request code 1.
		if (cards.size() == 0) {
			// Карт нет — сразу открываем окно создания новой карты пациента
			PatientInfo cardModel = new PatientInfo();
			Intent intent = new Intent(activity, CardEditActivity.class);
			intent.putExtra("cardModel", cardModel);
			activity.startActivityForResult(intent, 1);
		} else {
			if (recyclerView != null) {
				recyclerView.setVisibility(View.VISIBLE);
			}
		}
		// The adapter is built once and later fed new lists, so its click listener stays the same
		// across reloads.
		if (adapter == null) {
			adapter = new ImageListAdapter(activity, cards, new CardClickListener());
		} else {
			adapter.setItems(cards);
			adapter.notifyDataSetChanged();
		}
		recyclerView.setAdapter(adapter);
	}

	/**
	 * onPatientLongClick opens the record search for the chosen card. onPatientClick opens the card
	 * view with request code 1, so returning from it can reload the list.
	 */
	private final class CardClickListener implements PatientActionListener {
		@Override
		public void onPatientLongClick(PatientInfo item) {
			ActivityGuard.lock(activity);
			Intent intent = new Intent(activity, MoFindUIActivity.class);
			intent.putExtra("cardModel", item);
			activity.startActivity(intent);
		}

		@Override
		public void onPatientClick(PatientInfo item) {
			Intent intent = new Intent(activity, CardViewActivity.class);
			intent.putExtra("cardModel", item);
			activity.startActivityForResult(intent, 1);
		}
	}
}
