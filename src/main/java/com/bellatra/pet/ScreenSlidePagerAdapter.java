/*
 * Keeps MainActivity's pager pages in a list and returns them to FragmentPagerAdapter by index, in
 * the order they were added. add appends a page and tells the pager to count the pages again.
 */
package com.bellatra.pet;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pages of MainActivity's pager, in the order add(Fragment) is called. */
public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mPages = new ArrayList<>();

    public ScreenSlidePagerAdapter(FragmentManager fm) {
        // With this behavior only the page on screen is resumed; the other pages are held at the
        // started state at most.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void add(Fragment page) {
        mPages.add(page);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
