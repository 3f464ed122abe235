/*
 * Lists the notifications kept in the local store and keeps the list in step with the
 * single-notification screen. Loading is synchronous: reloadAndShow reads the store, stops both
 * spinners, and hands the list to updateAdapter, which builds the adapter once and refreshes it
 * after that. Results from the view screen are applied in place rather than by reloading: a
 * deleted row is removed, and a newly read row is marked and moved to the end. A long press
 * deletes a row after confirmation, and an "id" extra in the launch intent opens that notification
 * straight away.
 */
package ru.galralix.medonline.activity.Notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import java.util.ArrayList;
import java.util.Collections;

import app.db.LocalStore;

import app.insurance.listeners.IdActionListener;

import notificationlist.NotificationListAdapter;

import app.model.Attributes;

import ru.galralix.medonline.R;

import util.ActivityGuard;
import util.Dialogs;
import util.ResourceUtils;

public class NotificationsActivity extends BaseDrawerActivity implements View.OnClickListener {
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Shared by the adapter, the result handler and the delete listener. Row positions index into
	 * this list directly.
	 */
	private ArrayList notifications;
	public NotificationListAdapter adapter;

	private void fetchNotifications() {
		notifications = LocalStore.loadNotifications();
	}

	private void reloadAndShow() {
		fetchNotifications();
		progressBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
		if (notifications.size() > 0) {
			errorText.setVisibility(View.GONE);
		}else {
			errorText.setVisibility(View.VISIBLE);
		}
		updateAdapter();
	}

	/**
	 * An empty list sets the not-found text as well as showing it, so the message is correct even
	 * after the text was changed elsewhere.
	 */
	private void updateAdapter() {
		if (notifications.size() == 0) {
			errorText.setText(getResources().getString(R.string.no_found));
			errorText.setVisibility(View.VISIBLE);
		}
		if (adapter == null) {
			adapter = new NotificationListAdapter(activity, notifications, new NotificationItemListener());
		} else {
			adapter.setItems(notifications);
			adapter.notifyDataSetChanged();
		}
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child closed without a result intent changes nothing. An unread notification that was
		// only viewed still returns data.
		if (data == null) {
			return;
		}
		long removedId = data.getLongExtra("removedId", 0L);
		long viewId = data.getLongExtra("viewId", 0L);
		// 0 is used as "absent" for both extras, so a result carrying neither one is ignored.
		if (removedId != 0 || viewId != 0) {
			int count = notifications.size();
			for (int i = 0; i < count; i++) {
				Attributes notification = (Attributes) notifications.get(i);
				if (notification.getId() == removedId) {
					notifications.remove(i);
					adapter.notifyItemRemoved(i);
					if (notifications.size() == 0) {
						errorText.setVisibility(View.VISIBLE);
					}
					break;
				} else if (notification.getId() == viewId && !notification.isRead()) {
					notification.setRead(true);
					adapter.notifyItemChanged(i);
					// Moves the newly read item to the end of the list, one swap at a time. With 5
					// items and a read at i=1, it swaps (1,2), (2,3) and (3,4), so the item lands
					// at index 4. Indices 1 to 4 are then refreshed.
					for (int j = i; j < count - 1; j++) {
						Collections.swap(notifications, j, j + 1);
					}
					adapter.notifyItemRangeChanged(i, count - i);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.par_activity_notifications);
		setTitle(ResourceUtils.getString(R.string.title_activity_notifications));
		progressBar = findViewById(R.id.para_progressBarTop);
		errorText = findViewById(R.id.para_tv_message);
		// Set up front, so reloadAndShow can show the message for an empty list by changing only
		// its visibility.
		errorText.setText(R.string.no_found);
		refreshLayout = findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadAndShow();
			}
		});
		recyclerView = findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		progressBar.setVisibility(View.VISIBLE);
		if (ensureLoggedIn()) {
			reloadAndShow();
			// A positive "id" opens that notification on top of the freshly loaded list. The
			// result then comes back through onActivityResult with request code 1.
			long openId = getIntent().getLongExtra("id", 0);
			if(openId > 0){
				Intent intent = new Intent(activity, NotificationViewActivity.class);
				intent.putExtra("id", openId);
				activity.startActivityForResult(intent, 1);
			}
		} else {
			// Without a login, the screen closes before any data is read.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MenuItem item = navigationMenu.findItem(R.id.nav_notifications);
		item.setChecked(true);
		TextView actionView = (TextView) item.getActionView();
		// Colours the notifications entry's counter view in red whenever the screen resumes.
		actionView.setTextColor(ResourceUtils.getColor(R.color.red));
	}

	class ConfirmDeletePositionListener implements DialogInterface.OnClickListener {
		/**
		 * The row position as it was at the long press. The dialog deletes whatever sits at this
		 * index when it is confirmed.
		 */
		private int position;

		public ConfirmDeletePositionListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The store entry is deleted before the row, using the id read at the same position.
			LocalStore.deleteNotification(((Attributes) notifications.get(position)).getId());
			notifications.remove(position);
			adapter.notifyItemRemoved(position);
			if (notifications.size() == 0) {
				errorText.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * onItemLongClick asks to confirm deletion of the row. onItemClick opens the row in the
	 * view screen with request code 1.
	 */
	private class NotificationItemListener implements IdActionListener {
		@Override
		public void onItemLongClick(int position) {
			ActivityGuard.lock(activity);
			Dialogs.createDialog(activity, "Удаление уведомления",
					"Вы действительно хотите удалить уведомление?",
					"Да, хочу",
					new ConfirmDeletePositionListener(position),
					"Нет", null,
					R.style.ConfirmDeleteAlertDialog,
					true).show();
		}

		/**
		 * The id, not the position, is passed on, and the view screen looks the notification up
		 * again by that id.
		 */
		@Override
		public void onItemClick(int position) {
			Intent intent = new Intent(activity, NotificationViewActivity.class);
			intent.putExtra("id", ((Attributes) notifications.get(position)).getId());
			activity.startActivityForResult(intent, 1);
		}
	}
}
