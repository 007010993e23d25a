/*
 * Sets up a screen from the activity_informaciones layout. It looks up the list view, progress bar
 * and horizontal scroll view, then creates an image cache bound to this activity; the other fields
 * stay at their initial values in onCreate.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.ui.PromosScrollView;
import com.alvivo.android.crcc.utils.ImageCache;

import org.json.JSONObject;

public class InformacionesActivity extends AppCompatActivity {


    public ActionBar actionBar;

    public NavigationDrawerFragment mNavigationDrawerFragment;

    private static final String ARG_SECTION_NUMBER = "section_number";


    /**
     * Format template that takes a user string followed by two floating-point values, latitude
     * first and longitude second.
     */
    private final String dataUrl = "https://promos.example/getPromos?user=%s&lat=%f&lon=%f";
    private ListView list;
    private PromosScrollView promosScrollView;
    private ProgressBar progressBar;
    private ImageCache imageCache;
    private Activity context;
    private JSONObject[] data;

    private String localFile = "promos";
    private int interval = 0;
    private double lon;
    private double lat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_informaciones);
        // Stored before the view lookups so the image cache constructed below receives this
        // activity as its context.
        context = this;

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        HorizontalScrollView horizontalScroll = findViewById(R.id.horizontalScroll);

        imageCache = new ImageCache(context);
    }

}
