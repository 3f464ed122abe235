package ru.galralix.medonline.activity.Notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.db.LocalStore;

import app.model.Attributes;

import ru.galralix.medonline.activity.BaseActivity;

import ru.galralix.medonline.R;

import util.Dialogs;
import util.ResourceUtils;

/**
 * Shows one stored notification, looked up by the id passed as "id". Reading it or deleting
 * it is reported back to the list through the result intent.
 */
public class NotificationViewActivity extends BaseActivity {
	private Attributes notification;
	private TextView titleView;
	private TextView bodyView;
	private TextView dateView;
	private Intent intent;

	private void markRead() {
		LocalStore.markNotificationRead(notification.getId());
	}

	private void reloadNotification() {
		notification = LocalStore.loadNotification(notification.getId());
	}

	private void showNotification() {
		if (notification == null) {
			finish();
			return;
		}
		progressBar.setVisibility(View.GONE);
		titleView.setText(notification.getTitle());
		dateView.setText(notification.getDate());
		// The body is rendered as HTML, with links made clickable.
		bodyView.setText(Html.fromHtml(notification.getBody(), Html.FROM_HTML_MODE_COMPACT));
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.par_activity_notification_view);
		setupToolbar();
		setTitle(ResourceUtils.getString(R.string.title_activity_notifications));
		progressBar = findViewById(R.id.para_progressBarTop);
		errorText = findViewById(R.id.para_tv_message);
		progressBar.setVisibility(View.VISIBLE);
		titleView = findViewById(R.id.tv_title);
		bodyView = findViewById(R.id.tv_body);
		dateView = findViewById(R.id.tv_subtitle);
		intent = getIntent();
		// This placeholder carries only the id for the lookup, and the reload replaces it.
		// A missing "id" extra gives 0. An unknown id yields null and closes the screen.
		notification = new Attributes();
		notification.setId(intent.getLongExtra("id", 0));
		reloadNotification();
		if (notification == null) {
			finish();
		} else {
			// An unread item returns "viewId" so the list can mark it read and move it.
			if (!notification.isRead()) {
				intent.putExtra("viewId", notification.getId());
				setResult(RESULT_OK, intent);
				markRead();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_menu, menu);
		menu.findItem(R.id.action_feedback).setVisible(false);
		menu.findItem(R.id.action_call).setVisible(false);
		MenuItem delete = menu.findItem(R.id.action_delete);
		delete.setVisible(true);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Dialogs.createDialog(activity, "Удаление уведомления", "Вы действительно хотите удалить уведомление?", "Да, хочу", new ConfirmDeleteListener(), "Нет", null, R.style.ConfirmDeleteAlertDialog, true).show();
				return false;
			}
		});
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, and only while the user is authorized.
		if (ensureLoggedIn())
			showNotification();
	}

	/**
	 * Deletes the item from the store and returns "removedId" so the list drops the row without
	 * reloading.
	 */
	class ConfirmDeleteListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			LocalStore.deleteNotification(notification.getId());
			intent.putExtra("removedId", notification.getId());
			setResult(RESULT_OK, intent);
			finish();

		}
	}
}
