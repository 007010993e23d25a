/*
 * Polls one delivery order and shows it on a map while the screen is in front. onCreate parses the
 * PEDIDO extra for the order ID and sets up the map and a one-time location fix. Whichever of the
 * two ends later moves the camera, through the shared point field. Each onResume starts a
 * RetrieveData fetch whose result goes to reload. reload places or moves the home and courier
 * markers, then posts the next fetch 10 seconds later on handler. onPause and onDestroy remove
 * that pending post, and onPostExecute drops results that arrive while the screen isn't resumed.
 */
package com.alvivo.android.crcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.MyLocation;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressTrackingActivity extends AppCompatActivity {
    public ActionBar actionBar;
    private Activity context;
    private ProgressDialog progress;
    private UserPreferences prefs;
    private GoogleMap map;
    /**
     * Last camera target. It is set by each location fix, and by every camera idle once the map
     * has loaded, so onMapLoaded and goToCurrentPoint animate to the latest one.
     */
    private LatLng point;
    private ProgressBar progressBar;
    /**
     * %s takes pedidoId; RetrieveData formats it again on every fetch.
     */
    final private String dataUrl = "https://app.example/getPedido?pedidoId=%s";

    private Handler handler;
    /**
     * The one pending poll. Each reload replaces it, and onPause, onDestroy and the next reload
     * remove whichever is current.
     */
    private Runnable runnableRefresh;
    private Bitmap iconRepartidor, iconUser;
    /**
     * Stays false until the map's first full load, so camera idles before then don't overwrite
     * point.
     */
    private boolean loaded = false;
    private JSONObject pedido;
    /**
     * If the parse fails or ID is missing, this stays null and String.format puts "null" into the
     * URL.
     */
    private String pedidoId;
    /**
     * userMO doubles as the first-reload flag: it is null until the markers are added, and after
     * that reload only moves repartidorMarker.
     */
    private MarkerOptions userMO, repartidorMO;
    private Marker repartidorMarker;
    /**
     * Delivery point from LAT/LON, set once at the first reload that finds the map ready; the
     * bounds in later reloads depend on it.
     */
    LatLng userPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_tracking);

        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(),
                getLayoutInflater(), false, "MIS PEDIDOS", this), this);

        context = this;

        progressBar = findViewById(R.id.progressBar);
        prefs = new UserPreferences(context);
        handler = new Handler();

        try {
            pedido = new JSONObject(getIntent().getStringExtra("PEDIDO"));
            pedidoId = pedido.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Loading map
        if (permissionsGranted()) {
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(
                    R.id.map);
            // The map arrives later through this callback; until then map is null, and every use
            // checks for that.
            mapFrag.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    ExpressTrackingActivity.this.map = map;
                    ExpressTrackingActivity.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    ExpressTrackingActivity.this.map.getUiSettings().setZoomGesturesEnabled(true);
                    ExpressTrackingActivity.this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            if (loaded) {
                                point = ExpressTrackingActivity.this.map.getCameraPosition().target;
                            }
                        }
                    });

                    ExpressTrackingActivity.this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            loaded = true;
                            if (point != null) {
                                ExpressTrackingActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                            }
                        }
                    });
                }
            });
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // Latitude 0 counts as no fix, so a reading exactly on the equator also falls
                    // back to the default.
                    if (location != null && location.getLatitude() != 0) {
                        point = new LatLng(location.getLatitude(),
                                location.getLongitude());
                    } else {
                        // Default position when no location is available
                        point = new LatLng(9.922015190124512, -84.04309844970703);
                    }

                    // The camera is moved on the UI thread because the location callback may run
                    // on another thread. A fix that comes before the map is ready only sets point:
                    // onMapLoaded moves the camera to it then.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            if (map != null)
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    });

                }
            };

            MyLocation myLocation = new MyLocation(this);
            myLocation.getLocation(this, locationResult);

        } else {
            Toast.makeText(context, "No ha otorgado permisos para usar esta funcionalidad", Toast.LENGTH_LONG).show();
        }

        // Both icons must exist before the first reload turns them into marker descriptors;
        // onResume, which starts that fetch, runs after onCreate.
        iconUser = UiUtils.resize(BitmapFactory.decodeResource(getResources(), R.drawable.icon_casa), 60);
        iconRepartidor = UiUtils.resize(BitmapFactory.decodeResource(getResources(), R.drawable.icon_mensajero), 60);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch already running when this happens finds the lifecycle below RESUMED in
        // onPostExecute and doesn't call reload, so nothing reschedules.
        handler.removeCallbacks(runnableRefresh);
    }

    /**
     * Runs on the UI thread with each fetched order. It draws or moves the markers when the map
     * exists, then posts one more fetch 10 seconds out, so the chain continues only through
     * successful results.
     */
    public void reload(JSONObject pedido) {
        prefs = new UserPreferences(context);
        // The poll this fetch replaces, if another fetch posted it meanwhile: one chain at a time.
        handler.removeCallbacks(runnableRefresh);
        try {
            // TLAT/TLON are read first, so an order without a courier position goes straight to
            // the catch, which leaves the map untouched but keeps polling.
            double tLat = pedido.getDouble("TLAT");
            double tLon = pedido.getDouble("TLON");
            final LatLng target = new LatLng(tLat, tLon);

            if (map != null) {
                if (userMO == null) {
                    double lat = pedido.getDouble("LAT");
                    double lon = pedido.getDouble("LON");
                    userPosition = new LatLng(lat, lon);
                    String repartidor = pedido.getString("REPARTIDOR");
                    userMO = new MarkerOptions().position(userPosition).title("Punto de entrega")
                            .icon(BitmapDescriptorFactory.fromBitmap(iconUser));
                    // The courier marker starts at the delivery point, not at TLAT/TLON; the next
                    // reload moves it to the courier position.
                    repartidorMO = new MarkerOptions().position(userPosition).title("Repartidor").snippet(repartidor)
                            .icon(BitmapDescriptorFactory.fromBitmap(iconRepartidor));

                    map.addMarker(userMO);
                    // Only the courier marker is kept, since it is the only one that moves.
                    repartidorMarker = map.addMarker(repartidorMO);
                } else {
                    // Reaching this branch means an earlier reload set userPosition along with
                    // userMO.
                    repartidorMarker.setPosition(target);
                    // The bounds run from the western to the eastern longitude of the two points;
                    // a southwest corner east of the northeast one would wrap around the world.
                    double west = Math.min(tLon, userPosition.longitude), east = Math.max(tLon, userPosition.longitude);
                    try {
                        // LatLngBounds throws IllegalArgumentException when the southwest latitude
                        // is above the northeast one, so the catch retries with the two latitudes
                        // swapped. 50 is the padding in pixels.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(tLat, west), new LatLng(userPosition.latitude, east)), 50));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // For example, with the courier at latitude 9.95 and the delivery point at
                        // 9.93, the first try makes 9.95 the south edge and throws. This call
                        // spans 9.93 to 9.95 over the same west-to-east range.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(userPosition.latitude, west), new LatLng(tLat, east)), 50));
                    }
                }
            }

            runnableRefresh = new Runnable() {
                @Override
                public void run() {
                    new RetrieveData(true).execute("");
                }
            };

            // 1000 * 10 ms, counted from this reload rather than from when the previous fetch
            // started.
            handler.postDelayed(runnableRefresh, 1000 * 10);
        } catch (JSONException e) {
            e.printStackTrace();
            // Same 10-second schedule as the success path, so an order with missing fields still
            // keeps the poll alive.
            runnableRefresh = new Runnable() {
                @Override
                public void run() {
                    new RetrieveData(true).execute("");
                }
            };

            handler.postDelayed(runnableRefresh, 1000 * 10);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // No poll runs while the screen is hidden; onResume fetches again and restarts the cycle.
        handler.removeCallbacks(runnableRefresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // Each resume starts a fresh chain; this fetch's reload posts the next one.
        new RetrieveData(false).execute("");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only fine location is checked; coarse location alone counts as not granted.
     */
    private Boolean permissionsGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fetches the order off the UI thread and hands a non-null result to reload. The isRefresh
     * flag is stored but not read in this class.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        protected JSONObject doInBackground(String... params) {
            String url = String.format(dataUrl, pedidoId);
            Log.e("DEBUG", url);
            // pedidoId is read here on the worker thread; onCreate sets it once, before any fetch
            // can start.
            return DataUtils.refreshDataIfNeeded(context, url, "pedido", 0, true);
        }

        protected void onPostExecute(final JSONObject result) {
            // A null result ends the poll chain, because only reload schedules the next fetch. So
            // does a result that lands once the screen is paused or gone: onResume starts anew.
            if (result != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                try {

                    // onPostExecute already runs on the UI thread, so runOnUiThread calls reload
                    // right away rather than posting it.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            reload(result);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 is handled. A denial or an empty result shows a toast, and a grant
        // changes nothing here.
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Necesitas otorgar permisos de ubicación para acceder a esta funcionalidad", Toast.LENGTH_LONG).show();
                    return;
                }
            }
    }

    /**
     * Button handler that asks for a new fix and centers on it at zoom 16. Without a usable fix it
     * uses a fallback point, with a toast on Android 6.0 and later.
     */
    public void goToCurrentPoint(View view) {
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null && location.getLatitude() != 0) {
                    point = new LatLng(location.getLatitude(),
                            location.getLongitude());
                } else {
                    // Default position when no location is available
                    point = new LatLng(9.922015190124512, -84.10310363769531);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Shown from the UI thread: without a fix the callback comes on a timer's.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "No se puedo acceder a tu ubicación actual", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // map is null when permission was missing at creation, so the tap then
                            // only updates point.
                            if (map != null)
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    });
                } catch (Exception e) {
                }
            }
        };

        MyLocation mylocation = new MyLocation(context);
        mylocation.getLocation(context, locationResult);
    }

}
