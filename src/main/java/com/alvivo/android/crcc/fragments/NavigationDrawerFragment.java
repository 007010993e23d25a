package com.alvivo.android.crcc.fragments;

import androidx.fragment.app.Fragment;

/**
 * The side drawer of the screens that UiUtils.setDrawerActionBar gives a drawer button.
 */
public class NavigationDrawerFragment extends Fragment {

    private boolean open;

    public boolean isDrawerOpen() {
        return open;
    }

    public void openDrawer() {
        open = true;
    }

    public void closeDrawer() {
        open = false;
    }
}
