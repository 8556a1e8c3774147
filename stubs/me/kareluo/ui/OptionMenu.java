// Stand-in for the kareluo popup-menu library's OptionMenu: one menu entry (title and id) taken
// from a MenuItem.
package me.kareluo.ui;

import android.view.MenuItem;

public class OptionMenu {
    private final CharSequence title;
    private final int id;

    public OptionMenu(MenuItem item) {
        title = item.getTitle();
        id = item.getItemId();
    }

    public CharSequence getTitle() { return title; }

    public int getId() { return id; }

    @Override
    public String toString() { return String.valueOf(title); }
}
