/*
 * Collects where and how to reach the user for a delivery, then hands off to
 * ExpressMetodoPagoActivity. The map first follows a location fix. Once loaded, every camera idle
 * stores the map's center in point, so the spot under the center is what gets sent. continuar
 * saves the typed address and phone to UserPreferences, requires an 8-digit phone and a set point,
 * and asks for confirmation. It then starts the payment screen with LAT, LON, TELEFONO and
 * DIRECCION as string extras. goToCurrentPoint recenters on demand.
 */
package com.alvivo.android.crcc;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.crcc.utils.MyLocation;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.util.regex.Pattern;

public class ExpressUbicacionActivity extends AppCompatActivity {

    private GoogleMap map;
    /**
     * Center of the map when the camera last stopped, or the latest fix before that. It is null
     * until one of them happens, and continuar refuses to go on while it is.
     */
    LatLng point;
    private ExpressUbicacionActivity context;
    private UserPreferences prefs;
    private EditText direccion, telefono;
    /**
     * Stays false until the first full map load, so the initial camera settling can't replace
     * point before the fix is shown.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_ubicacion);

        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(),
                getLayoutInflater(), false, "CARRITO", this), this);

        context = this;

        // Loading map
        if (permissionsGranted()) {
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(
                    R.id.map);
            mapFrag.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    ExpressUbicacionActivity.this.map = map;
                    ExpressUbicacionActivity.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    ExpressUbicacionActivity.this.map.getUiSettings().setZoomGesturesEnabled(true);
                    ExpressUbicacionActivity.this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            if (loaded) {
                                point = ExpressUbicacionActivity.this.map.getCameraPosition().target;
                            }
                        }
                    });

                    ExpressUbicacionActivity.this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            loaded = true;
                            if (point != null) {
                                ExpressUbicacionActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                            }
                        }
                    });
                }
            });
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // A latitude of exactly 0 is treated as no fix and replaced by the default.
                    if (location != null && location.getLatitude() != 0) {
                        point = new LatLng(location.getLatitude(),
                                location.getLongitude());
                    } else {
                        // Default position when no location is available
                        point = new LatLng(9.922015190124512, -84.04309844970703);
                    }

                    // A fix that comes before the map is ready only sets point: onMapLoaded moves
                    // the camera to it then.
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

        // Saved phone and address prefill the form, so a returning user only confirms them.
        prefs = new UserPreferences(this);

        direccion = findViewById(R.id.direccion);
        telefono = findViewById(R.id.telefono);

        telefono.setText(prefs.getTelefono());
        direccion.setText(prefs.getDireccion());
    }

	public void continuar(View v){
        final String direccion = this.direccion.getText().toString();
        final String telefono = this.telefono.getText().toString();

        // An empty address isn't saved, so the previous one stays in preferences, yet the empty
        // string is still passed on as DIRECCION.
        if(direccion != null && !direccion.isEmpty()) {
            prefs.saveDreccion(direccion);
        }

        // The address is saved before this check, so a rejected phone still keeps the new address.
        if(!validatePhoneNumber(telefono)){
            UiUtils.showErrorAlert(context, "Alerta", "Debe indicar tu número de teléfono válido para continuar");
            return;
        }
        prefs.saveTelefono(telefono);

        // point stays null until a location fix or a camera move, e.g. with the location
        // permission denied; the user then sets it with the current-location button.
        if(point == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debe indicar tu ubicación en el mapa para continuar");
            return;
        }

        // point is read when the user confirms, not when the dialog opens.
        UiUtils.showAceptanceAlert(context, "Alerta", "¿Desea continuar?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, ExpressMetodoPagoActivity.class);
                // Coordinates travel as strings built with "" + double; for example, 9.93 becomes
                // "9.93".
                intent.putExtra("LAT", "" + point.latitude);
                intent.putExtra("LON", "" + point.longitude);
                intent.putExtra("TELEFONO", telefono);
                intent.putExtra("DIRECCION", direccion);

                startActivity(intent);
            }
        }, null);
	}

	private boolean validatePhoneNumber(String phoneNumber){
	    // Pattern.matches needs the whole string to match, so only exactly 8 digits pass. Spaces,
	    // dashes, a leading plus sign, more or fewer digits, or an empty field all fail.
	    return Pattern.matches("[0-9]{8}", phoneNumber);
    }

    /**
     * Button handler: it asks for a new fix and centers on it at zoom 16. Without a usable fix it
     * uses a fallback point and, on Android 6.0 and later, shows a toast.
     */
    public void goToCurrentPoint(View v){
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
                            // With the map absent only point changes, which is still enough for
                            // continuar to accept the location.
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

    private Boolean permissionsGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 123 is handled. A denial or an empty result shows a toast, and a
            // grant changes nothing on this screen.
            case 123:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Necesitas otorgar permisos de ubicación para acceder a esta funcionalidad", Toast.LENGTH_LONG).show();
                    return;
                }
        }
    }
}
