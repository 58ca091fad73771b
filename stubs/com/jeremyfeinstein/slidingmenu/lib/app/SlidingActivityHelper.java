// Stand-in for the SlidingMenu library (a fork no registry serves): wires an activity's content view
// (above) and menu view (behind) into a SlidingMenu that takes the content's place in the activity.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

    private static final String KEY_OPEN = "SlidingActivityHelper.open";

    private final Activity activity;
    private SlidingMenu slidingMenu;
    private View aboveView;
    private ViewGroup.LayoutParams aboveParams;

    public SlidingActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
    }

    /** Moves the registered content view into the SlidingMenu and puts the SlidingMenu in its place. */
    public void onPostCreate(Bundle savedInstanceState) {
        if (aboveView != null && aboveView.getParent() != slidingMenu) {
            ViewGroup parent = (ViewGroup) aboveView.getParent();
            parent.removeView(aboveView);
            aboveView.setLayoutParams(aboveParams);
            slidingMenu.setContent(aboveView);
            parent.addView(slidingMenu, new ViewGroup.LayoutParams(-1, -1));
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN)) {
            slidingMenu.showMenu(false);
        } else {
            slidingMenu.showContent(false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_OPEN, slidingMenu.isMenuShowing());
    }

    public void registerAboveContentView(View v, ViewGroup.LayoutParams params) {
        aboveView = v;
        aboveParams = params;
    }

    public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
        v.setLayoutParams(params);
        slidingMenu.setMenu(v);
    }

    public View findViewById(int id) {
        return slidingMenu == null ? null : slidingMenu.findViewById(id);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void showMenu() {
        slidingMenu.showMenu(true);
    }

    public void showContent() {
        slidingMenu.showContent(true);
    }

    public void toggle() {
        slidingMenu.toggle(true);
    }
}
