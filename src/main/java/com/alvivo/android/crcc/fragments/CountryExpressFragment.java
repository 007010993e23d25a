/*
 * Holds the state for an express-menu screen (a cart of counts keyed by string, the menu rows,
 * list, image cache, price formatter and running totals) plus a factory that stores the section
 * number in the argument bundle.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.utils.ImageCache;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;

public class CountryExpressFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ActionBar actionBar;
    /**
     * Maps an item key to its count; totalCart and itemsCart hold the matching sum and item count
     * and start at zero.
     */
    public Map<String,Integer> cart;
    private JSONObject[] data;
    private ListView list;
    private ImageCache imageCache;
    private ProgressBar progressBar;
    private DecimalFormat formatter;
    private Activity context;
    private TextView totalLabel,countLabel;
    private String localFile = "express_menu";
    /**
     * Held in the same units as its trailing comment gives, so 60 reads as one minute.
     */
    private int interval = 60; // 1 minuto
    private final String dataUrl = "https://club-app.example/getExpressMenu?user=%s&carnet=%s";
    private int totalCart = 0,itemsCart = 0;

    public static CountryExpressFragment newInstance(int sectionNumber) {
        CountryExpressFragment fragment = new CountryExpressFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

}
