/*
 * Shows the authentication screens as pages of a ViewPager2, with a TabLayout kept in step in both
 * directions, and drawer navigation with no preset item. Selecting a tab moves the pager. When a
 * swipe comes to rest, the matching tab is selected.
 */
package ru.galralix.medonline.activity.Login;

import android.os.Bundle;
import android.view.Menu;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.galralix.medonline.activity.BaseDrawerActivity;

import app.fragment.AuthPagerAdapter;

import ru.galralix.medonline.R;

public class LoginActivity extends BaseDrawerActivity {
	AuthPagerAdapter pagerAdapter;
	ViewPager2 viewPager;
	TabLayout tabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.par_activity_login);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		viewPager = (ViewPager2) findViewById(R.id.view_pager);
		pagerAdapter = new AuthPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);

		// Only selection is handled. Re-selecting the current tab does nothing.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);

				// An offset of 0 means the page has settled, for example position 1 with offset 0
				// selects the second tab. Skipping partial offsets avoids reselecting tabs while
				// the user is still dragging.
				if(positionOffset == 0){
					tabLayout.getTabAt(position).select();
				}
			}
		});

		setupToolbar();
		setupDrawer(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_menu, menu);
		// The shared menu is reused with the feedback and call actions hidden.
		menu.findItem(R.id.action_feedback).setVisible(false);
		menu.findItem(R.id.action_call).setVisible(false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the login entry in the drawer on each return to this screen.
		navigationMenu.findItem(R.id.nav_login).setChecked(true);
	}
}
