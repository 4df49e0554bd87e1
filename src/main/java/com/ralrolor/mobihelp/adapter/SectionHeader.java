package com.ralrolor.mobihelp.adapter;

/**
 * A header shown above the row at firstPosition of the wrapped adapter.
 */
public class SectionHeader {

    final int firstPosition;
    final String title;

    public SectionHeader(int firstPosition, String title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
