/*
 * Backs a spinner with a list of SpinnerData and shows each entry's toString() in a freshly
 * inflated copy of the given layout. The closed spinner view and the drop-down rows both go
 * through createItemView, which differs only by a mode flag. The closed view gets white text and,
 * when bg is set, a primary-colour background, while drop-down rows swap those two colours.
 */
package com.calvoria.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calvoria.helpers.utilities.ColorUtil;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.models.SpinnerData;
import com.piegypt.app.R;

import java.util.ArrayList;

public class CSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;
    private final ArrayList<SpinnerData> items;
    private final int PrimaryColor;
    private final int WhiteColor;
    /**
     * When false, row backgrounds are left as the layout defines them and only the text colour is
     * set.
     */
    private boolean bg;

    public CSpinnerAdapter(Activity context, @LayoutRes int resource, ArrayList<SpinnerData> items, boolean bg) {
        mContext = context;
        ColorUtil color = ColorUtil.getInstance(context);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        this.items = items;
        // Colours are copied once here, so an existing adapter keeps the colours it was built
        // with.
        this.PrimaryColor = color.getPrimaryColor();
        this.WhiteColor = color.getWhiteColor();
        this.bg = bg;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, parent, 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, parent, 1);
    }

    // forView: 1 for the selected view, 2 for the drop-down rows
    private View createItemView(int position, ViewGroup parent, int forView) {
        // A new view is inflated on every call and convertView is not reused; the layout must
        // contain a TextView with id spinnerItem.
        final View view = mInflater.inflate(mResource, parent, false);
        final TextView tvItem = view.findViewById(R.id.spinnerItem);
        SpinnerData spinnerData = items.get(position);
        String fontFamily = "Roboto";
        // Text containing this character uses the STC font; all other text uses Roboto.
        if (spinnerData.toString().contains("ع"))
            fontFamily = "STC";
        tvItem.setTypeface(FontSettings.getFont(mContext, fontFamily));
        tvItem.setText(spinnerData.toString());
        tvItem.setTextColor(forView == 1 ? WhiteColor : PrimaryColor);
        if (bg)
            view.setBackgroundColor(forView == 1 ? PrimaryColor : WhiteColor);
        return view;
    }
}
