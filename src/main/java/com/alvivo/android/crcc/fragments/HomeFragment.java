/*
 * Home screen for a signed-in member. It shows the member's name, photo and background image, and
 * keeps badge counts for reservations and unread chat messages. It can ask the server for a
 * temporary code and draw it as a CODE_128 barcode that hides again after a 30-second countdown.
 * It also opens a popup menu that launches the club's activities. onCreateView binds the views and
 * starts server requests; the asynchronous handlers and the two AsyncTasks then write into those
 * views, so onCreateView must run before any of them. onResume refreshes the badges and
 * background, gets a location for the notice request and fetches promo data. prefs,
 * dataRestaurantes and restaurantesLoaded are shared between the handlers and the menu actions.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.alvivo.android.crcc.CalendarActivity;
import com.alvivo.android.crcc.ChatActivity;
import com.alvivo.android.crcc.CountryToGoActivity;
import com.alvivo.android.crcc.CuentasActivity;
import com.alvivo.android.crcc.GimnasioReservasActivity;
import com.alvivo.android.crcc.HomeActivity;
import com.alvivo.android.crcc.HomeGolfActivity;
import com.alvivo.android.crcc.Info2Activity;
import com.alvivo.android.crcc.InvitadosActivity2;
import com.alvivo.android.crcc.LlamarActivity;
import com.alvivo.android.crcc.NewsActivity;
import com.alvivo.android.crcc.PreferenciasActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ReglamentosActivity;
import com.alvivo.android.crcc.ReservaPadelActivity;
import com.alvivo.android.crcc.ReservaRaquetActivity;
import com.alvivo.android.crcc.ReservaSpinningActivity;
import com.alvivo.android.crcc.ReservaTenisActivity;
import com.alvivo.android.crcc.ReservasActivity;
import com.alvivo.android.crcc.ReservasRestaurantesActivity;
import com.alvivo.android.crcc.RestauranteDetailReservaActivity;
import com.alvivo.android.crcc.RevistaActivity;
import com.alvivo.android.crcc.WebViewActivity;
import com.alvivo.android.crcc.ui.UrlButton;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.MyLocation;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment{

	
    /**
     * Bundle key under which newInstance stores the section number; nothing in this class reads
     * the value back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    
	private UrlImageView fondoImg;
	private Button llamarButton, chatButton, directoryButton, calendarButton, noticiasButton, expressButton, codeGenButton, menuButton, encuestaButton, reservasEventosButton, invitadosButton, misReservasButton;
	/**
	 * Holds the most recent menu popup; each tap on the menu button builds and shows a new one.
	 */
	private PopupWindow popupWindow;
	/**
	 * The two circulo views are count badges; onResume hides them until the matching response sets
	 * them again.
	 */
	private TextView nameLabel,codeText, promoLabel, circuloReservasTextView, circuloMensajesTextView;
    TextView circularTextView;

	public ActionBar actionBar;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	private UserPreferences prefs;
	/**
	 * Written by the location callback in onResume and read by RetrieveData when it builds the
	 * notice URL; both are 0 when no location was returned.
	 */
	private double lat, lon;
	
	ProgressBar progressBar;
	/**
	 * The RESTAURATES array from restaurantesResponse; cargarResturante and findRestauranteIndex
	 * read it only after restaurantesLoaded is true.
	 */
	private JSONArray dataRestaurantes;
	
	/**
	 * Set to false each time the view is created and to true only after the restaurant array is
	 * parsed; cargarResturante checks it before touching dataRestaurantes.
	 */
	boolean restaurantesLoaded;
	/**
	 * Created in onCreateView and reused by every background-image load, including those in
	 * onResume and RetrievePromo.
	 */
	private ImageCache cache;
	/**
	 * Assigned from the clicked view when the menu opens; cargarResturante uses it for intents and
	 * toasts, so it is null until the menu has been opened once.
	 */
	Context context;
	
	private ImageView barcodeImageView;
	/**
	 * Fully opaque ARGB colours that generateBarcode writes for unset and set bars.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private UrlButton promoButton;

	/**
	 * Format arguments are user id, latitude and longitude; RetrieveData formats it with
	 * Locale.ENGLISH so %f always uses a dot, e.g. 9.93 becomes 9.930000 with six decimals.
	 */
	private final String dataUrl = "https://clubserver.example/getComunicado?user=%s&lat=%f&lon=%f";
	/**
	 * Takes only the user id; RetrievePromo formats it with the default locale, which does not
	 * matter for a %s argument.
	 */
	private final String promoUrl = "https://clubserver.example/getPromoCount?user=%s";

    public HomeFragment() {
    }
    
    ShapeableImageView imageViewProfile;

    /**
     * Factory that puts the section number into the arguments Bundle, so the value survives when
     * the system recreates the fragment from its no-argument constructor.
     */
    public static HomeFragment newInstance(int sectionNumber) {
    	HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		circularTextView = rootView.findViewById(R.id.textViewTime);

		// Created before anything else, because the photo URL, the server requests and the name
		// label all read from it.
		prefs = new UserPreferences(getContext());
		llamarButton = rootView.findViewById(R.id.buttonLlamar);
		chatButton = rootView.findViewById(R.id.chatButton);
		fondoImg = rootView.findViewById(R.id.fondo);
		nameLabel = rootView.findViewById(R.id.textView_nombre);
		codeText = rootView.findViewById(R.id.textViewCodeGen);
		codeGenButton = rootView.findViewById(R.id.generateCodeButton);
		menuButton = rootView.findViewById(R.id.buttonMenu);
		
		cache = new ImageCache(getContext());
		circuloReservasTextView = rootView.findViewById(R.id.circuloReservasHome);
		circuloMensajesTextView = rootView.findViewById(R.id.circuloMensajesHome);
		invitadosButton = rootView.findViewById(R.id.buttonInvitado);
		progressBar = rootView.findViewById(R.id.progressBarCode);
		imageViewProfile = rootView.findViewById(R.id.imageView2);
		// The photo address is built from the member's carnet; Picasso fetches it asynchronously
		// and fills the image view when it arrives.
		String profileUrl = String.format("https://media-store.example/fotos/%s.jpg", prefs.getCarnet());
		Picasso.get().load(profileUrl)
				.into(imageViewProfile);
		// Crops the photo to fill the view without distorting it.
		imageViewProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
		misReservasButton = rootView.findViewById(R.id.misReservasButton);
		
		// Both handlers update badge views bound above, so these requests must come after those
		// findViewById calls. onResume sends the same two requests again, so on first display each
		// badge can be set twice.
		ServerClient.getMisReservasService(prefs, reservasResponse);
		ServerClient.getConversacionesUser(prefs.getUserId(), mensajesResponse);

		barcodeImageView = rootView.findViewById(R.id.barcodeImageView);

		// Captured once so the click listeners can start activities from it later.
		final Activity activity = getActivity();

		llamarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, LlamarActivity.class);
				// Adds FLAG_ACTIVITY_NEW_TASK, as the chat button and most menu entries also do.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(i);
			}
		});
		
		codeGenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The generate button stays hidden while the request runs, so it cannot be tapped
				// twice. It comes back on a server error, on a refused request, on HTTP failure or
				// when the countdown ends.
				codeGenButton.setVisibility(View.INVISIBLE);
				// The progress bar is hidden again in every branch of codeGenResponse.
				progressBar.setVisibility(View.VISIBLE);
				ServerClient.getCodigoTemp(prefs.getCarnet(),codeGenResponse);
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Stored in the field so that cargarResturante, called later from the popup's
				// restaurant buttons, has a context for its intents and toasts.
				context = v.getContext();
				showPopup(rootView, context);
			}
		});
		

		misReservasButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, ReservasActivity.class);
				activity.startActivity(i);
			}
		});

		invitadosButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, InvitadosActivity2.class);
				activity.startActivity(i);
			}
		});
		
		chatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, ChatActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(i);
			}
		});
		
		nameLabel.setText(prefs.getName());

		// Promo data previously kept in preferences by RetrievePromo; a missing ACTIVA key throws
		// a JSONException, which is only printed.
		JSONObject promosData = prefs.getPromoData();
		if (promosData != null) {
			try {

				if (promosData.getInt("ACTIVA") == 1) {

					ImageCache cache = new ImageCache(getContext());


				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// An empty stored background keeps the layout's default image; a non-empty value is loaded
		// through the shared cache.
		if (!prefs.getFondoHome().isEmpty()) {
			String fondo = prefs.getFondoHome();
			fondoImg.url = fondo;
			UiUtils.loadImageUrl(cache, fondoImg, fondo, true, getActivity());
		}

		// Reset before the request so that, until this response parses, a restaurant tap shows the
		// "not loaded" toast instead of reading stale data.
		restaurantesLoaded = false;
		ServerClient.getRestaurantes(prefs,restaurantesResponse);
		
		encuestaButton = rootView.findViewById(R.id.buttonEncuesta);
		// Starts hidden; RetrievePromo shows it only when the promo data has a non-empty
		// ENCUESTA_HOME value.
		encuestaButton.setVisibility(View.GONE);
	
		return rootView;
	}



	/**
	 * Builds a full-width popup whose height is the parent's height minus 70 dp and shows it at
	 * the top of the screen. The four section buttons fold their sub-lists in and out; the other
	 * buttons start activities or open a restaurant detail.
	 */
	private void showPopup(final View parentView, final Context context) {
		// Using LayoutInflater to inflate the custom layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating the Popup using xml file
		final int POPUP_HEIGHT_PADDING_DP = 70; // Adjust this value to increase/decrease the padding

		final View popupView = inflater.inflate(R.layout.menu_popup, null);
		final int POPUP_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
		// Worked example: at density 3.0 the 70 dp padding is 210 px, so a 1920 px tall parent
		// gives a 1710 px popup. This relies on the parent having been laid out, which is true by
		// the time the menu button can be tapped.
		final int POPUP_HEIGHT_PADDING_PX = convertDpToPx(POPUP_HEIGHT_PADDING_DP);
		final int popupHeight = parentView.getHeight() - POPUP_HEIGHT_PADDING_PX;
		popupView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, // Set width to fill_parent
				popupHeight  // Use the calculated height
		));

		// Creating the PopupWindow
		popupWindow = new PopupWindow(popupView, POPUP_WIDTH, popupHeight, true);

		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.Animation);

		// Anchored at the top of the window that holds parentView, with no offset.
		popupWindow.showAtLocation(parentView, Gravity.TOP, 0, 0);

		// Buttons
		View btnDeportes = popupView.findViewById(R.id.buttonDeportes);
		View btnGastronomia = popupView.findViewById(R.id.buttonGastronomia);
		View btnSocial = popupView.findViewById(R.id.buttonSocial);
		View btnAdmin = popupView.findViewById(R.id.buttonAdmin);
		// Golf
		View btnGolf = popupView.findViewById(R.id.buttonGolf);
		View btnRacket = popupView.findViewById(R.id.buttonRacket);
		View btnTennis = popupView.findViewById(R.id.buttonTennis);
		View btnSpinning = popupView.findViewById(R.id.buttonSpinning);
		View btnGimnasio = popupView.findViewById(R.id.buttonGimnasio);
		View btnPadel = popupView.findViewById(R.id.buttonPadel);
		// Gastronomia
		View btnCeibo = popupView.findViewById(R.id.buttonCeibo);
		View btnCountryToGo = popupView.findViewById(R.id.buttonCountryToGo);
		View btnFaroles = popupView.findViewById(R.id.buttonFaroles);
		View btnCanaBrava = popupView.findViewById(R.id.buttonCBrava);
		View btnPinRojo = popupView.findViewById(R.id.buttonPinRojo);
		View btnHoyo19 = popupView.findViewById(R.id.buttonHoyo19);
		View btnReservaEventos = popupView.findViewById(R.id.buttonReservaEventos);
		// Social
		View btnActividades = popupView.findViewById(R.id.buttonActividades);
		View btnRevista = popupView.findViewById(R.id.buttonRevista);
		View btnNoticias = popupView.findViewById(R.id.buttonNoticias);
		// Admin
		View btnCuentas = popupView.findViewById(R.id.buttonCuentas);
		View btnInfo = popupView.findViewById(R.id.buttonInfo);
		View btnReglamentos = popupView.findViewById(R.id.buttonReglamentos);
		View btnPreferencias = popupView.findViewById(R.id.buttonPreferencias);

		// Button click listeners
		btnDeportes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ConstraintLayout rootLayout = popupView.findViewById(R.id.layout_deportes);
				cambiarVisibiltyConstraintLayout(rootLayout);
			}
		});
		btnGastronomia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConstraintLayout rootLayout = popupView.findViewById(R.id.layout_gastronomia);
				cambiarVisibiltyConstraintLayout(rootLayout);
			}
		});
		btnSocial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConstraintLayout rootLayout = popupView.findViewById(R.id.layout_social);
				cambiarVisibiltyConstraintLayout(rootLayout);
			}
		});
		btnAdmin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConstraintLayout rootLayout = popupView.findViewById(R.id.layout_admin);
				cambiarVisibiltyConstraintLayout(rootLayout);
			}
		});
		btnGolf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These launches use the context passed into showPopup, not the activity captured
				// in onCreateView.
				Intent i = new Intent(context, HomeGolfActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
			btnRacket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ReservaRaquetActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			});

		btnTennis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReservaTenisActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnSpinning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReservaSpinningActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnGimnasio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, GimnasioReservasActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnPadel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReservaPadelActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		// Restaurant entries go through cargarResturante with a display name that must equal the
		// server's NOMBRE value exactly, plus the title drawable for the detail screen.
		btnCeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarResturante("el Ceibo" , R.drawable.tittle_elceibo);
			}
		});
		// Country To Go opens its own activity directly and does not need the restaurant list.
		btnCountryToGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CountryToGoActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnFaroles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarResturante("Faroles" , R.drawable.tittle_faroles);
			}
		});
		btnCanaBrava.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarResturante("Ca&ntilde;a Brava" , R.drawable.tittle_canabrava);
			}
		});
		btnPinRojo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarResturante("PINROJO" , R.drawable.tittle_pinrojo);
			}
		});
		btnHoyo19.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarResturante("Hoyo19" , R.drawable.tittle_hoyo19);
			}
		});
		btnReservaEventos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReservasRestaurantesActivity.class);
				// The flag is passed as the string "True", not as a boolean, so the receiving
				// activity has to read it as a String extra.
				i.putExtra("showEventsFirst", "True");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnActividades.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CalendarActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnRevista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, RevistaActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnNoticias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, NewsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnCuentas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CuentasActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Info2Activity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnReglamentos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReglamentosActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		btnPreferencias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, PreferenciasActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});

	}
	/**
	 * Converts the given Dp value to equivalent Px.
	 */
	private int convertDpToPx(int dp) {
		// Rounds to the nearest pixel: 70 dp at density 2.625 is 183.75, plus 0.5 gives 184.25,
		// truncated to 184.
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * This needs restaurantesLoaded and the context field set by the menu click. The name must
	 * equal a NOMBRE entry exactly, including text such as "Ca&ntilde;a Brava". An unknown name
	 * gives index -1, getJSONObject throws, and the error toast is shown.
	 */
	private void cargarResturante(String restauranteName , int icono){

		if (restaurantesLoaded) {
			try {
				// findRestauranteIndex can return -1 or throw a RuntimeException; both end in the
				// catch below, because getJSONObject(-1) throws a JSONException.
				JSONObject object = dataRestaurantes.getJSONObject(findRestauranteIndex(restauranteName));

				// Unlike the menu launches, this intent carries no FLAG_ACTIVITY_NEW_TASK; the
				// restaurant is passed as its JSON text and the icon as a resource id.
				Intent i = new Intent(context, RestauranteDetailReservaActivity.class);
				i.putExtra("RESTAURANTE", object.toString());
				i.putExtra("ICONO", icono);
				context.startActivity(i);

			} catch (Exception e) {
				Toast.makeText(context, "Ha ocurrido un error al cargar el restaurante", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "No se ha cargado la información de los restaurantes. Intente de nuevo", Toast.LENGTH_SHORT).show();
		}

	}

 	/**
 	 * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE becomes GONE, so
 	 * the section also stops taking layout space.
 	 */
 	private void cambiarVisibiltyConstraintLayout (ConstraintLayout rootLayout){
		if (rootLayout.getVisibility() == View.VISIBLE) {
			rootLayout.setVisibility(View.GONE);
		} else {
			rootLayout.setVisibility(View.VISIBLE);
		}

	}
	
	
	/**
	 * Replaces whatever is in R.id.container with the given fragment and records the change on the
	 * back stack, so the back key restores the previous fragment.
	 */
	private void showFragment(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // Replace current fragment by this new one
        fragmentTransaction.replace(R.id.container, fragment);
        
        // Adding this transaction to the back stack
        fragmentTransaction.addToBackStack(null);
        
        // Making the change effective
        fragmentTransaction.commit();
        
	}


	/**
	 * Reads the RESULTADOS array and shows its length on the reservations badge. For example, 3
	 * entries show "3", and an empty array hides the badge. A parse error or HTTP failure changes
	 * nothing, so after onResume the badge stays hidden.
	 */
	final AsyncHttpResponseHandler reservasResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {
                String response = new String(responseBody, "UTF-8");
                JSONObject json = new JSONObject(response);

                JSONArray data = json.getJSONArray("RESULTADOS");
                if (data.length() > 0) {

                    circuloReservasTextView.setText(String.valueOf(data.length()));
                    circuloReservasTextView.setVisibility(View.VISIBLE);

                } else {

                    circuloReservasTextView.setVisibility(View.INVISIBLE);
                }


            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }


    };

	/**
	 * The response is an array of conversations, each holding a mensajes array. For example,
	 * conversation A with [unread from another user, read] and conversation B with [unread from
	 * this user] count as 1. Any missing key aborts the count, and the badge keeps its previous
	 * state.
	 */
	final AsyncHttpResponseHandler mensajesResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			try {
				String response = new String(responseBody, "UTF-8");
				JSONArray json = new JSONArray(response);
				int unreadMessage = 0;

				// Count unread messages sent by other users
				for (int i = 0; i < json.length(); i++) {
					JSONObject elem = json.getJSONObject(i);
					JSONArray mensajes = elem.getJSONArray("mensajes");

					for (int j = 0; j < mensajes.length(); j++) {
						JSONObject mensaje = mensajes.getJSONObject(j);
						int leido = mensaje.getInt("leido");
						String usuarioId = mensaje.getString("usuarioId");

						// Messages sent by the current user are skipped even when unread; the ids
						// are compared as strings.
						if (leido == 0 && !usuarioId.equals(prefs.getUserId())) {
							unreadMessage ++;
						}
					}

				}

				if (unreadMessage > 0) {

					circuloMensajesTextView.setVisibility(View.VISIBLE);
					circuloMensajesTextView.setText(String.valueOf(unreadMessage));

				} else {

					circuloMensajesTextView.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}
	};


	/**
	 * Handles the temporary-code request. A valid response either shows the barcode with a
	 * 30-second countdown or falls back to the error state. An invalid response, or one whose
	 * CODIGO holds "ERROR", brings the generate button back.
	 */
	final AsyncHttpResponseHandler codeGenResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			// When validation fails, only the progress bar and the generate button are restored;
			// no alert is raised here.
			if (ServerClient.validateResponse(getActivity(),responseBody)){
				try {
					progressBar.setVisibility(View.GONE);
					String response = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(true);
					JSONObject json = parser.getJSONFromString(response);
					try {

           String codeMessage = json.getString("CODIGO");

           // Any CODIGO that contains "ERROR" anywhere in the text counts as a server error rather
           // than a code.
           if(codeMessage.contains("ERROR")){

			UiUtils.showErrorAlert(getContext(), R.string.ok_label, R.string.server_error_msg);
			codeText.setVisibility(View.INVISIBLE);
			barcodeImageView.setVisibility(View.INVISIBLE);
			circularTextView.setVisibility(View.INVISIBLE);
			codeGenButton.setVisibility(View.VISIBLE);
		   }else{


			// The barcode is drawn at the image view's current size before the view is made
			// visible; an INVISIBLE view still has its laid-out size.
			generateBarcode(codeMessage);
			barcodeImageView.setVisibility(View.VISIBLE);
			circularTextView.setVisibility(View.VISIBLE);
			// The code is shown for 30 seconds
			new CountDownTimer(30000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					circularTextView.setText(String.valueOf(millisUntilFinished / 1000));
				}
				@Override
				public void onFinish() {
					codeText.setVisibility(View.INVISIBLE);
					barcodeImageView.setVisibility(View.INVISIBLE);
					circularTextView.setVisibility(View.INVISIBLE);
					codeGenButton.setVisibility(View.VISIBLE);
				}
			}.start();
		   }

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				progressBar.setVisibility(View.GONE);
				codeGenButton.setVisibility(View.VISIBLE);
			}


		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Network or HTTP failure: alert the user and put every code-related view back to its
			// idle state.
			UiUtils.showErrorAlert(getContext(), R.string.ok_label, R.string.server_error_msg);
			progressBar.setVisibility(View.GONE);
			codeText.setVisibility(View.INVISIBLE);
			barcodeImageView.setVisibility(View.INVISIBLE);
			circularTextView.setVisibility(View.INVISIBLE);
			codeGenButton.setVisibility(View.VISIBLE);
		}


	};
	
	/**
	 * Fetches the notice for the current user and location in the background. On the UI thread it
	 * shows the notice's URL once per notice ID, or else any pending notification message. It then
	 * stores NOMBRE, CARNET and CORREO from the result through prefs.registerUser.
	 */
	private class RetrieveData extends AsyncTask< String, Void, JSONObject> {

		boolean isRefresh = false;
		
		public RetrieveData(boolean isRefresh){
			this.isRefresh = isRefresh;
		}
		
        @Override
        protected JSONObject doInBackground(String... url){

        	String urlAux = String.format(Locale.ENGLISH, dataUrl, prefs.getUserId(), lat, lon);
    		// DataUtils.refreshDataIfNeeded receives the activity, the formatted URL and the "com"
    		// key; its result, possibly null, goes to onPostExecute.
    		return DataUtils.refreshDataIfNeeded(getActivity(), urlAux, "com", 0, true);

        }

        @Override
        protected void onPostExecute(final JSONObject result){
        	// A null result skips the notice and the user registration and goes to the
        	// pending-notification branch only.
        	if (result != null) {

        		try {
					// onPostExecute already runs on the UI thread, so runOnUiThread runs the
					// Runnable at once. If the fragment is detached, getActivity() is null and the
					// exception is caught and printed.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (result.has("URL")) {
								try {

									// The ID is saved right after the dialog opens, so each notice
									// ID is shown only once; a missing ID key throws and is
									// caught.
									if (!prefs.getComunicadoId().equals(result.getString("ID"))) {

										UiUtils.showURLDialog(getActivity(), result.getString("URL"), false, false);

										prefs.saveComunicado(result.getString("URL"), result.getString("ID"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								String msg = prefs.getNotifMsg();
								if (msg != null && !msg.isEmpty()) {
									// The stored message is deleted before the dialog is built, so
									// it appears at most once even if the dialog is never
									// confirmed.
									prefs.deleteNotif();

									new AlertDialog.Builder(getContext())
											.setTitle("Notificación")
											.setMessage(msg)
											.setCancelable(true)
											.setNegativeButton(R.string.ok_label, null)
											.setPositiveButton(R.string.ver_promos, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													HomeActivity a = (HomeActivity) getActivity();
												}
											})
											.setIcon(R.drawable.logo_crcc)
											.show();

								}
							}

							try {

								// Keys missing from the result are registered as empty strings,
								// not skipped.
								String nombre = "";
								String carnet = "";
								String correo = "";

								if (result.has("NOMBRE")) {
									nombre = result.getString("NOMBRE");
								}

								if (result.has("CARNET")) {
									carnet = result.getString("CARNET");
								}

								if (result.has("CORREO")) {
									correo = result.getString("CORREO");
								}


								prefs.registerUser(nombre, carnet, correo);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
        	} else {
				// Same pending-notification dialog as the URL-less branch above, used when no
				// result came back.
				String msg = prefs.getNotifMsg();
				if (msg != null && !msg.isEmpty()) {
					prefs.deleteNotif();

					new AlertDialog.Builder(getContext())
							.setTitle("Notificación")
							.setMessage(msg)
							.setCancelable(true)
							.setNegativeButton(R.string.ok_label, null)
							.setPositiveButton(R.string.ver_promos, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									HomeActivity a = (HomeActivity) getActivity();
								}
							})
							.setIcon(R.drawable.logo_crcc)
							.show();

				}
			}
        }
	}
	
	/**
	 * Fetches promo data for the user and saves it to preferences. On the UI thread it swaps the
	 * home background when FONDO_ALTERNO differs from the stored one, and shows the survey button
	 * when ENCUESTA_HOME is non-empty.
	 */
	private class RetrievePromo extends AsyncTask< String, Void, JSONObject> {
		
        public RetrievePromo(){
		}
		
        @Override
        protected JSONObject doInBackground(String... url){

			String urlAux = String.format(promoUrl, prefs.getUserId());
    		return DataUtils.refreshDataIfNeeded(getActivity(), urlAux, "promo", 0, true);
        }

        @Override
        protected void onPostExecute(final JSONObject result){
        	if (result != null) {
        		// Saved before any UI work, so the next onCreateView reads this data even if the
        		// Runnable below fails.
        		prefs.savePromoData(result);
        		
        		try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							try {
								if (result.getInt("ACTIVA") == 1) {

									ImageCache cache = new ImageCache(getContext());

								}

								// This local UserPreferences shadows the field of the same name
								// for the rest of the Runnable.
								UserPreferences prefs = new UserPreferences(getContext());

								// A missing FONDO_ALTERNO throws, which also skips the survey
								// check below. For example, stored "" and received "x" saves and
								// loads x; stored "x" and received "" saves "" and restores the
								// default drawable.
								if (!result.getString("FONDO_ALTERNO").equals(prefs.getFondoHome())) {
									String url = result.getString("FONDO_ALTERNO");
									prefs.saveFondoHome(url);
									
									if (!url.isEmpty()) {
										fondoImg.url = url;
										UiUtils.loadImageUrl(cache, fondoImg, url, true, getActivity());
									} else {
										fondoImg.setImageResource(R.drawable.fondo_home);
									}
								}
								
								if (result.has("ENCUESTA_HOME") && !result.getString("ENCUESTA_HOME").isEmpty()) {
									
									encuestaButton.setVisibility(View.VISIBLE);
									encuestaButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try {
												Intent i = new Intent(getActivity(), WebViewActivity.class);
												// result is captured by the listener, so the survey
												// URL is read again when the button is clicked.
												i.putExtra("url", result.getString("ENCUESTA_HOME"));
												i.putExtra("titulo", "ENCUESTA");
												getActivity().startActivity(i);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
	}

	/**
	 * Runs each time the fragment returns to the screen. It hides and re-requests both badges,
	 * reloads the stored background, asks for a location before starting RetrieveData, and starts
	 * RetrievePromo at once, so the two tasks may finish in either order.
	 */
	@Override
	public void onResume() {

		super.onResume();
		circuloReservasTextView.setVisibility(View.INVISIBLE);
		circuloMensajesTextView.setVisibility(View.INVISIBLE);
		ServerClient.getMisReservasService(prefs, reservasResponse);
		ServerClient.getConversacionesUser(prefs.getUserId(),mensajesResponse);
		
        // Local UserPreferences that shadows the field; the badge requests above still use the
        // field.
        UserPreferences prefs = new UserPreferences(getContext());
    	if (!prefs.getFondoHome().isEmpty()) {
	    	String fondo = prefs.getFondoHome();
			fondoImg.url = fondo;
			UiUtils.loadImageUrl(cache, fondoImg, fondo, true, getActivity());
    	}

		MyLocation myLocation = new MyLocation(getActivity());
		
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

			@Override
			public void gotLocation(Location location) {
				
				// Reset on every callback so that a null location gives 0,0 instead of the
				// coordinates from an earlier resume.
				lat = 0;
				lon = 0;
				
				if (location != null) {
					lat = location.getLatitude();
					lon = location.getLongitude();
				}
				// A new RetrieveData starts each time the location callback fires.
				new RetrieveData(false).execute("");
				
			}
		};
		
		myLocation.getLocation(getActivity(), locationResult);
		
		new RetrievePromo().execute("");
	}

		/**
		 * Stores the RESTAURATES array and only then sets restaurantesLoaded, so the flag never
		 * becomes true without data. Validation failure, parse errors and HTTP failure all leave
		 * the flag false.
		 */
		final AsyncHttpResponseHandler restaurantesResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (ServerClient.validateResponse(getActivity(),responseBody)){
				try {
					String response = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(false);
					JSONObject json = parser.getJSONFromString(response);
					dataRestaurantes = json.getJSONArray("RESTAURATES");
					restaurantesLoaded = true;

				} catch (Exception e) {
						e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

		}
	};

	/**
	 * Linear search that returns the index of the first entry whose NOMBRE equals the name
	 * exactly, case and entities included, or -1. A JSONException is rethrown unchecked. Callers
	 * must make sure dataRestaurantes is set.
	 */
	public int findRestauranteIndex(String restauranteName) {
		try {
			for (int i = 0; i < dataRestaurantes.length(); i++) {
				JSONObject restaurante = dataRestaurantes.getJSONObject(i);
				if (restaurante.getString("NOMBRE").equals(restauranteName)) {
					return i; // Found the restaurante
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return -1; // Restaurante not found
	}

	/**
	 * Encodes the value as CODE_128, copies the bit matrix row by row into an ARGB bitmap and sets
	 * it on barcodeImageView. An encoding failure is printed and the view keeps its previous
	 * bitmap.
	 */
	private void generateBarcode(String barcodeValue) {
		try {
			int width = barcodeImageView.getWidth();
			int height = barcodeImageView.getHeight();
			BitMatrix bitMatrix = new MultiFormatWriter().encode(
					barcodeValue, BarcodeFormat.CODE_128, width, height, getEncodeHintMap());

			// Pixels are stored row-major. With a matrix 600 wide, point (5, 2) lands at 2 * 600 +
			// 5 = 1205.
			int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
			for (int y = 0; y < bitMatrix.getHeight(); y++) {
				int offset = y * bitMatrix.getWidth();
				for (int x = 0; x < bitMatrix.getWidth(); x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
				}
			}

			// The bitmap uses the matrix's own size, which can differ from the requested view
			// size, so the pixel array and the bitmap always match.
			Bitmap bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());
			barcodeImageView.setImageBitmap(bitmap);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes UTF-8 as the character-set hint to the ZXing writer; a new map is built on each call.
	 */
	private Map<EncodeHintType, Object> getEncodeHintMap() {
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		return hintMap;
	}

}
