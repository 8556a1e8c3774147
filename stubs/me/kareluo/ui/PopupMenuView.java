// Stand-in for the kareluo popup-menu library's PopupMenuView: a PopupWindow whose content is a
// LinearLayout with one view per visible menu item (inflated from the item layout, titled); a tap
// on an item calls the listener and dismisses the popup when it returns true.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * Call inflate before show, because show builds its items only from the list that inflate fills.
 * Show does nothing while the popup is already open. Each item's title goes into the first
 * TextView found by a depth-first search of its inflated view.
 */
public class PopupMenuView extends PopupWindow {
    private final Context context;
    private final int itemLayoutRes;
    private final List<OptionMenu> menus = new ArrayList<>();
    private int orientation = LinearLayout.HORIZONTAL;
    private int[] sites = new int[0];
    private OptionMenuView.OnOptionMenuClickListener listener;

    public PopupMenuView(Context context, int layoutRes) {
        super(context);
        this.context = context;
        this.itemLayoutRes = layoutRes;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void inflate(int menuRes, Menu menu) {
        new MenuInflater(context).inflate(menuRes, menu);
        menus.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) menus.add(new OptionMenu(item));
        }
    }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    /** Preferred sides around the anchor, in order; kept only, the popup always drops down. */
    public void setSites(int... sites) { this.sites = sites.clone(); }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) { this.listener = listener; }

    public void show(View anchor) {
        if (isShowing()) return;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            final OptionMenu menu = menus.get(i);
            View itemView = inflater.inflate(itemLayoutRes, list, false);
            TextView label = findTextView(itemView);
            if (label != null) label.setText(menu.getTitle());
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && listener.onOptionMenuClick(position, menu)) dismiss();
                }
            });
            list.addView(itemView);
        }
        setContentView(list);
        showAsDropDown(anchor);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
