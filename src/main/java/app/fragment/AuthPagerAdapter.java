// The pages of LoginActivity's ViewPager2: one sign-in page (phone and password).
package app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * LoginActivity's TabLayout holds one tab per page, so getItemCount must match its tab count.
 */
public class AuthPagerAdapter extends FragmentStateAdapter {

    public AuthPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        return new LoginFragment();
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
