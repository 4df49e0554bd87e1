package com.weltenix.imnotme.ui;

/**
 * A screen opened from the drawer: it knows its item, and its menu hides while the drawer is open.
 */
public interface IDrawerFragment {
    NevigationItem getNevigationItem();

    void showMenu();

    void hideMenu();

    boolean isMenuHidden();
}
