/*
 * Pages through a list of Video items with one CardItemFragment per item, and exposes each page's
 * CardView and a shared base elevation through CardItemAdapter. The constructor fills the
 * fragments list with one new fragment per item, so getCount and fragments.set have a slot for
 * every position. instantiateItem then overwrites a slot with the fragment the pager actually
 * attached.
 */
package com.calvoria.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.calvoria.fragments.CardItemFragment;
import com.calvoria.models.Video;

import java.util.ArrayList;
import java.util.List;

public class CardFragmentPagerAdapter extends FragmentStatePagerAdapter implements CardItemAdapter {
    private ArrayList<Video> items;
    private float baseElevation;
    private List<CardItemFragment> fragments = new ArrayList<>();


    public CardFragmentPagerAdapter(FragmentManager fm, float baseElevation, ArrayList<Video> items) {
        super(fm);
        this.baseElevation = baseElevation;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            addCardFragment(new CardItemFragment());
        }
    }

    @Override
    public float getBaseElevation() {
        return baseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Until instantiateItem has run for this position, this returns the card of the fragment
        // made in the constructor, not the one on screen.
        return fragments.get(position).getCardView();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return CardItemFragment.getInstance(position, items.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        fragments.set(position, (CardItemFragment) fragment);
        return fragment;
    }

    private void addCardFragment(CardItemFragment fragment) {
        fragments.add(fragment);
    }

}
