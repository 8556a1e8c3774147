// Stand-in for the kareluo popup-menu library's OptionMenuView: only its click-callback interface.
package me.kareluo.ui;

public final class OptionMenuView {
    private OptionMenuView() {}

    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }
}
