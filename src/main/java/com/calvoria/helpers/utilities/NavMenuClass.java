package com.calvoria.helpers.utilities;

import android.view.Menu;

import com.calvoria.models.IntentData;

import java.util.ArrayList;

/**
 * The drawer menu together with the stored items it is built from.
 */
public class NavMenuClass {
    private final Menu menu;
    private final ArrayList<IntentData> items;

    public NavMenuClass(Menu menu, ArrayList<IntentData> items) {
        this.menu = menu;
        this.items = items;
    }

    public Menu getMenu() {
        return menu;
    }

    public ArrayList<IntentData> getItems() {
        return items;
    }
}
