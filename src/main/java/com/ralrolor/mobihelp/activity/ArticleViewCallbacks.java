/*
 * Callbacks for entering or leaving fullscreen and for nearing or leaving the content's bottom.
 */
package com.ralrolor.mobihelp.activity;

public interface ArticleViewCallbacks {
    public void onFullscreenEntered();

    public void onFullscreenExited();

    public void onBottomReached();

    public void onBottomLeft();
}
