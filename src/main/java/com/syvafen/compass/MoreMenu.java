/*
 * Collects icon, title and listener triples with addItem. Each showAt call builds a new PopupMenu
 * from them, in the order they were added, anchored to the given view.
 */
package com.syvafen.compass;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The popup menu of the landmark list's "more" button.
 */
public class MoreMenu {
    private record Item(int icon, String title, MenuItem.OnMenuItemClickListener listener) {
    }

    private final ArrayList<Item> items = new ArrayList<>();

    public void addItem(int icon, String title, MenuItem.OnMenuItemClickListener listener) {
        items.add(new Item(icon, title, listener));
    }

    public void showAt(Fragment fragment, View anchor) {
        PopupMenu popup = new PopupMenu(fragment.requireContext(), anchor);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // The list position serves as both item id and order, so items appear in the order
            // they were added.
            popup.getMenu().add(Menu.NONE, i, i, item.title()).setIcon(item.icon()).setOnMenuItemClickListener(item.listener());
        }
        // setForceShowIcon exists only from API 29; on earlier versions the popup is shown without
        // forcing its icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setForceShowIcon(true);
        popup.show();
    }
}
