package com.priralin.dailyconfesson.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.priralin.dailyconfesson.fragments.FragmentFavourite;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;

/**
 * The three tabs of MainActivity. getItemId is not overridden, so item 0 keeps the id 0 and its
 * fragment the tag "android:switcher:<pager id>:0" that MainActivity looks up.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TAB_TITLES = {"Today", "Popular", "Favourite"};

    /**
     * The one-argument constructor keeps the setUserVisibleHint calls that FragmentPopular and
     * FragmentFavourite rely on to hide the bottom buttons.
     */
    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FragmentTodayBlessing.newInstance(0);
            case 1:
                return FragmentPopular.newInstance(1);
            case 2:
                return FragmentFavourite.newInstance(2);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }
}
