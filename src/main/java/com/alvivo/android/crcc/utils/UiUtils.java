/*
 * Builds and configures shared Android UI pieces: a custom action bar, a row of social share
 * buttons, web and image dialogs, plain alert dialogs, progress dialogs, and asynchronous image
 * loading into views. Images come from an ImageCache when present; otherwise DownloadImageTask
 * fetches them on a worker thread, scales them down, stores them in the cache and delivers them to
 * the view. The view is only updated if it still holds the same URL. The action bar setters act on
 * the view returned by setActionBar, so that call must come first. The remaining helpers convert
 * dp to pixels, size image views to the screen width, and format Spanish day, month and date-range
 * text.
 */
package com.alvivo.android.crcc.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.ui.UrlView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UiUtils {
	/**
	 * Returns a 50dp-tall green horizontal bar split into three equal-weight cells, each centring
	 * a 35dp button. Each button forwards the same urlContent, image and message to the matching
	 * SocialMedia share method when clicked. The callers in this class pass a null image and an
	 * empty message.
	 */
	public static LinearLayout getSocialMediaCentered(final String urlContent, final Bitmap image, final String message, final Activity context) {
		LinearLayout socialLayout = new LinearLayout(context);
		socialLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 50)));
		socialLayout.setBackgroundColor(context.getResources().getColor(R.color.topGreen));
		socialLayout.setOrientation(LinearLayout.HORIZONTAL);
		// A width of 0 with weight 0.33 lets the three cells share the width evenly instead of
		// sizing to their content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(UiUtils.dpToPx(context, 35), UiUtils.dpToPx(context, 35));
		// Centring the fixed-size button inside each RelativeLayout cell keeps the logo in the
		// middle of its third of the bar.
		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		RelativeLayout container;
		Button logo;
		
		//Facebook
		container = new RelativeLayout(context);
		container.setLayoutParams(params);
		logo = new Button(context);
		logo.setLayoutParams(logoParams);
		logo.setBackgroundResource(R.drawable.social_fb);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialMedia.shareOnFB(urlContent, image, message, context);
			}
		});
		container.addView(logo);
		socialLayout.addView(container);
		
		//Whatsapp
		container = new RelativeLayout(context);
		container.setLayoutParams(params);
		logo = new Button(context);
		logo.setLayoutParams(logoParams);
		logo.setBackgroundResource(R.drawable.social_wa);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialMedia.shareOnWA(urlContent, image, message, context);
			}
		});
		container.addView(logo);
		socialLayout.addView(container);
		
		//Twitter
		container = new RelativeLayout(context);
		container.setLayoutParams(params);
		logo = new Button(context);
		logo.setLayoutParams(logoParams);
		logo.setBackgroundResource(R.drawable.social_tw);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialMedia.shareOnTW(urlContent, image, message, context);
			}
		});
		container.addView(logo);
		socialLayout.addView(container);

		return socialLayout;
	}
	
	/**
	 * Formats a Spanish date or date range from two "yyyy-MM-dd" strings, using the default-locale
	 * parser. A string that does not parse throws ParseException, declared here as Exception.
	 */
	public static String getFecha(String inicio, String fin) throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar calendarInicio = new GregorianCalendar();
		calendarInicio.setTime(sdf.parse(inicio));
		
		// Equal strings take the single-day form without parsing fin at all. For example, the 5th
		// of March gives "5 de Marzo".
		if(inicio.equals(fin)){
			return String.format(Locale.US, "%d de %s",
					calendarInicio.get(Calendar.DAY_OF_MONTH),
					getMes(calendarInicio.get(Calendar.MONTH))
			);
		}else{
			Calendar calendarFin = new GregorianCalendar();
			calendarFin.setTime(sdf.parse(fin));
			// Only the MONTH fields are compared. Matching months give "5 al 12 de Marzo", and
			// different months give "28 de Marzo al 2 de Abril".
			if (calendarInicio.get(Calendar.MONTH) == calendarFin.get(Calendar.MONTH)){
				return String.format(Locale.US, "%d al %d de %s",
						calendarInicio.get(Calendar.DAY_OF_MONTH),
						calendarFin.get(Calendar.DAY_OF_MONTH),
						getMes(calendarInicio.get(Calendar.MONTH))
				);
			}else{
				return String.format(Locale.US, "%d de %s al %d de %s",
						calendarInicio.get(Calendar.DAY_OF_MONTH),
						getMes(calendarInicio.get(Calendar.MONTH)),
						calendarFin.get(Calendar.DAY_OF_MONTH),
						getMes(calendarFin.get(Calendar.MONTH))
				);
			}
			
		}
	}
	
	/**
	 * Replaces the title and home icon with the inflated action_bar layout at full size and
	 * returns that view. The setDrawerActionBar, setBackActionBar, setBackActionBarOnBackPressed
	 * and setImageTitle helpers all look up children inside the returned view.
	 */
	public static View setActionBar(ActionBar actionBar, LayoutInflater inflater, boolean isInicio, String title, Context context){
		actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setDisplayShowCustomEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(false);
    	ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
    	        ActionBar.LayoutParams.MATCH_PARENT,
    	        ActionBar.LayoutParams.MATCH_PARENT);
    	lp.setMargins(0, 0, 0, 0);
    	
    	actionBar.setCustomView(inflater.inflate(R.layout.action_bar, null), lp);
    	View barView = actionBar.getCustomView(); 
    	
    	ImageButton backButton = barView.findViewById(R.id.backButton);
        // INVISIBLE hides both buttons while keeping their layout space, until a later setter
        // makes one visible.
        backButton.setVisibility(View.INVISIBLE);
    	ImageButton menuButton = barView.findViewById(R.id.drawerButton);
        menuButton.setVisibility(View.INVISIBLE);
    	
    	// The custom view's parent is cast to Toolbar. Its content insets are zeroed so the custom
    	// bar reaches both edges, and 15px of bottom padding is added.
    	Toolbar parent=(Toolbar) barView.getParent();
    	parent.setContentInsetsAbsolute(0,0);
    	parent.setPadding(0, 0, 0, 15);

    	return barView;
	}
	
	/**
	 * Wires the drawer button to toggle the drawer: it opens the drawer when closed and closes it
	 * when open. The button's visibility is set to GONE here.
	 */
	public static void setDrawerActionBar(View barView, final NavigationDrawerFragment navigationFragment){
		ImageButton menuButton = barView.findViewById(R.id.drawerButton);
        menuButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!navigationFragment.isDrawerOpen()) navigationFragment.openDrawer();
                else navigationFragment.closeDrawer();
            }
        });
	}
	
	/**
	 * Shows the back button and makes it finish the activity directly, skipping the activity's own
	 * back handling.
	 */
	public static void setBackActionBar(View barView, final Activity context){
		ImageButton backButton = barView.findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });      
	}
	
	public static void setImageTitle(View barView, int resId){
		ImageView imageTitle = barView.findViewById(R.id.title_action_bar);
		imageTitle.setImageResource(resId);
	}
	
	/**
	 * Like setBackActionBar, but routes the click through onBackPressed, so any override in the
	 * activity or its fragments runs first.
	 */
	public static void setBackActionBarOnBackPressed(View barView, final Activity context){
		ImageButton backButton = barView.findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onBackPressed();
            }
        });      
	}
	
	/**
	 * Converts dp to pixels with the display density and truncates toward zero. For example, 35dp
	 * at density 2.0 gives 70.
	 */
	public static int toDP(Context context, int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * This method converts dp unit to equivalent pixels, depending on the device's horizontal dpi. 
	 * 
	 * @param context Activity to get resources and device specific display metrics
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @return An int value to represent px equivalent to dp, rounded
	 */
	public static int dpToPx(Activity context, int dp){
		// Divides by DENSITY_DEFAULT (160). For example, 50dp on a screen with xdpi 320 gives
		// round(50 * 2.0) = 100 px.
		return Math.round(dp * ((context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
	} 
	
	/**
	 * Width in pixels of the activity's default display, used below as the target width for images
	 * and dialogs.
	 */
	public static int getScreenWidth(Activity context){
    	Display display = context.getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	return size.x;
    }
	
	/**
	 * A cache hit fills the view at once. A miss records the URL on the view, shows its spinner
	 * and starts a download. Without cut, and given a non-null activity, the view is resized to
	 * screen width at the image's aspect ratio.
	 */
	public static void loadImageUrl(ImageCache imageCache, UrlView imageView, String urlString, boolean cut, Activity context){	
    	Bitmap bitmap = imageCache.getImage(urlString);
    	if(bitmap != null){
			imageView.setImage(bitmap);
			if(!cut && context != null)
				ajustImageViewHeight(context, imageView, bitmap);
			imageView.hideProgressBar();
		}else{
			// The URL must be stored before the task starts, because onPostExecute compares
			// against it to drop results for a view since reassigned to another URL.
			imageView.setUrl(urlString);
			imageView.showProgressBar();
			new DownloadImageTask(imageView, imageCache, cut, context).execute(urlString);
		}
    }
	
	/**
	 * Same download path with no cache, so every call fetches from the network.
	 */
	public static void loadImageUrl(UrlView imageView, String urlString, boolean cut, Activity context){
		imageView.setUrl(urlString);
		imageView.showProgressBar();
		new DownloadImageTask(imageView, null, cut, context).execute(urlString);
    }
	
	/**
	 * Fetches one bitmap per execute call. doInBackground runs off the main thread and
	 * onPostExecute runs on it. The url field is written in the first and read in the second.
	 */
	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		UrlView imageView;
		ImageCache imageCache;
		String url;
		/**
		 * When set, the bitmap is saved through saveBitmap under this name instead of being added
		 * to the cache keyed by URL.
		 */
		String fileName;
		boolean cut;
		Activity context;
		
		public DownloadImageTask(ImageCache imageCache) {
			// Constructor overloads chain to the four-argument one. A task with no view only fills
			// the cache and skips onPostExecute's view update.
			this(null, imageCache, false, null);
		}
		
		public DownloadImageTask(ImageCache imageCache, String fileName) {
			this(imageCache);
			this.fileName = fileName;
		}
		
		public DownloadImageTask(UrlView imageView, ImageCache imageCache) {
			this(imageView, imageCache, false, null);
		}
		
		public DownloadImageTask(UrlView imageView, ImageCache imageCache, boolean cut, Activity context) {
			this.imageCache = imageCache;
			this.imageView = imageView;
			this.cut = cut;
			this.context  = context;	
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			url = urls[0];
			Bitmap result = null;
			try {
				// Any failure while opening or decoding is logged and leaves result null, which
				// still flows on to the cache step and to the view.
				InputStream in = new URL(url).openStream();
				result = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			// Bitmaps wider than 800px are scaled to 800 wide. For example, 1600x1200 becomes
			// 800x600, which bounds memory use in the cache and the view.
			if(result != null && result.getWidth() > 800)
				result = UiUtils.resize(result, 800);
			if(imageCache != null){
				if(fileName != null)
					imageCache.saveBitmap(result, fileName);
				else
					imageCache.addImage(result, url);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The URL check discards a result when the view has since been pointed at a different
			// URL, for example a recycled list row.
			if(imageView != null && imageView.getUrl().equals(url)){
				imageView.setImage(result);
				if(!cut && context != null)
					ajustImageViewHeight(context, imageView, result);
				imageView.hideProgressBar();
			}
		}
	}
	
	/**
	 * Sets the view's layout to full screen width and a height that keeps the bitmap's aspect
	 * ratio. A null bitmap leaves the layout unchanged.
	 */
	public static void ajustImageViewHeight(Activity context, UrlView imageView, Bitmap bitmap) {
		if(bitmap == null)
			return;
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		Double bannerWidth = Double.valueOf(getScreenWidth(context)*1.0);
		// Multiplying before dividing keeps integer precision. For example, screen 1080 with an
		// 800x400 bitmap gives 1080*400/800 = 540.
		int bannerHeight = bannerWidth.intValue()*originalHeight/originalWidth;
		ViewGroup.LayoutParams lp = imageView.getView().getLayoutParams();
		lp.width = bannerWidth.intValue();
		lp.height = bannerHeight;
		imageView.getView().setLayoutParams(lp); 
	}
	
	/*Mostrar el dialog con el ancho de la pantalla y el 90% de su alto*/
	public static void showURLDialog(Activity activity, String url, boolean zoom, boolean showSocial){
		LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.alert_webview, null);
        final WebView wv = alertLayout.findViewById(R.id.termsWebView);
        
        wv.setWebViewClient(new WebViewClient() {  
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});
        if(zoom){
	        wv.getSettings().setLoadWithOverviewMode(true);
		    wv.getSettings().setUseWideViewPort(true);
	    }
        wv.getSettings().setBuiltInZoomControls(true);
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int dialogWidth = size.x;
	    // Example: a 1080x1920 display gives a 1080x1728 dialog.
	    int dialogHeight = Double.valueOf(size.y*0.90).intValue();
	    
	    wv.loadUrl(url);
	    
	    if(showSocial){
	    	LinearLayout layout = ((LinearLayout) alertLayout.findViewById(R.id.socialLayout));
	    	LinearLayout socialLayout = getSocialMediaCentered(url, null, "", activity);
		    layout.addView(socialLayout);
		    layout.setVisibility(View.VISIBLE);
	    }
        AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setPositiveButton("OK", null)
			    .setView(alertLayout).create();   
        dialog.show();
        // The size is applied after show(), so the dialog's default window layout does not replace
        // it.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	/*Mostrar el dialog con el ancho de la pantalla y el 90% de su alto*/
	public static void showURLDialog(Activity activity, String url, boolean zoom, DialogInterface.OnClickListener listener){
		LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.alert_webview, null);
        final WebView wv = alertLayout.findViewById(R.id.termsWebView);
        
        wv.setWebViewClient(new WebViewClient() {  
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});
        if(zoom){
	        wv.getSettings().setLoadWithOverviewMode(true);
		    wv.getSettings().setUseWideViewPort(true);
	    }
        wv.getSettings().setBuiltInZoomControls(true);
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int dialogWidth = size.x;
	    int dialogHeight = Double.valueOf(size.y*0.90).intValue();
	    
	    wv.loadUrl(url);
	    
        AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setPositiveButton("OK", listener)
			    .setView(alertLayout).create();   
        dialog.show();
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	/*Monstrar un dialog con aceptación/cancel y con el color del botón cancel modificado*/
	public static void showAceptanceAlert(Context context, String title, 
			String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeCLickListener){
		// getButton returns the buttons only once the dialog is shown, so the colours are set
		// after show().
		AlertDialog dialog = new AlertDialog.Builder(context)
			    .setTitle(title)
			    .setMessage(message)
			    .setCancelable(true)
			    .setPositiveButton("Aceptar", positiveClickListener)
			    .setNegativeButton("Cancelar", negativeCLickListener)
			    .show();
		 
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
		            .setTextColor(Color.RED);
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        	.setTextColor(Color.parseColor("#006664"));
	}
	
	/*Monstrar un dialog no cancelable con botón aceptación*/
	public static void showAceptanceAlertWithoutNegative(Context context, String title, 
			String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeCLickListener){
		AlertDialog dialog = new AlertDialog.Builder(context)
			    .setTitle(title)
			    .setMessage(message)
			    .setCancelable(false)
			    .setPositiveButton("Aceptar", positiveClickListener)
			    .show();
		 
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
	        	.setTextColor(Color.parseColor("#006664"));
	}
	
	/*Monstrar un dialog con botón aceptación */
	public static void showAceptanceAlert(Context context, String title, 
			String message, DialogInterface.OnClickListener positiveClickListener){
		AlertDialog dialog = new AlertDialog.Builder(context)
			    .setTitle(title)
			    .setMessage(message)
			    .setCancelable(true)
			    .setPositiveButton("Aceptar", positiveClickListener)
			    .show();
		 
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        	.setTextColor(Color.parseColor("#006664"));
	}
	
	/*Monstrar un dialog de alerta con textos de aceptación/cancel personalizados*/
	public static void showAceptanceAlert(Context context, String title, String message,
            String from, DialogInterface.OnClickListener positiveClickListener, 
            String to, DialogInterface.OnClickListener negativeCLickListener){
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(from,positiveClickListener);
        alertDialog.setNegativeButton(to,negativeCLickListener);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
	}
	
	/**
	 * Variant for UrlImageView that sets the bitmap without resizing. A cache miss downloads with
	 * no size adjustment.
	 */
	public static void loadImageUrl(ImageCache imageCache, UrlImageView imageView, String urlString){	
    	Bitmap bitmap = imageCache.getImage(urlString);
    	if(bitmap != null){
    		imageView.setImageBitmap(bitmap);
			imageView.hideProgressBar();
		}else{
			imageView.setUrl(urlString);
			imageView.showProgressBar();
			new DownloadImageTask(imageView, imageCache).execute(urlString);
		}
    }
	
	/**
	 * The view is attached before show(), and its image is loaded asynchronously through the
	 * cache. The neutral button carries the caller's label and listener.
	 */
	public static void showBannerDialog(Activity context, String url, final ImageCache imageCache, LayoutInflater inflater, String labelPositive, DialogInterface.OnClickListener onClick){
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context)
			    .setCancelable(true)
			    .setNeutralButton(labelPositive, onClick)
			    .create();
		
		View view = inflater.inflate(R.layout.banner_dialog, null);
		UrlImageView dialogImage = view.findViewById(R.id.bannerImage);
		loadImageUrl(imageCache, dialogImage, url);
		
		dialog.setView(view);
		
        dialog.show();
	}
	
	/**
	 * Shows an image URL by wrapping it in generated HTML whose img width is the screen width in
	 * pixels, with wide viewport and zoom enabled.
	 */
	public static void showImageDialog(Activity activity, String url, boolean showSocial){
		LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.alert_webview, null);
        final WebView wv = alertLayout.findViewById(R.id.termsWebView);
        
        wv.getSettings().setLoadWithOverviewMode(true);
	    wv.getSettings().setUseWideViewPort(true);
	    wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        
        wv.setWebViewClient(new WebViewClient() {  
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
        
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int dialogWidth = size.x;
	    String htmlString = "<html><head><title></title><meta name=\"viewport\"\"content=\"width=" + dialogWidth + ", initial-scale=0.65 \" /></head>";
	    String imageHtml =  "<body><center><img width=\"" + dialogWidth +"\" src=\"" + url + "\" /></center></body></html>";
	
	    wv.loadData(htmlString + imageHtml, "text/html", null);
	    
	    if(showSocial){
	    	LinearLayout layout = ((LinearLayout) alertLayout.findViewById(R.id.socialLayout));
	    	LinearLayout socialLayout = getSocialMediaCentered(url, null, "", activity);
		    layout.addView(socialLayout);
		    layout.setVisibility(View.VISIBLE);
	    }
	    
        AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setPositiveButton("OK", null)
			    .setView(alertLayout).create();   
        dialog.show();
        Window window = dialog.getWindow();
        // The dialog height is 1.5 times the width. For example, width 1080 gives 1620.
        window.setLayout(dialogWidth, Double.valueOf(dialogWidth*1.5).intValue());
	}
	
	/**
	 * Overload taking string resource ids for the title and message, with a single neutral OK
	 * button.
	 */
	public static void showInfoDialog(Context context, int title, int message){
		new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(message)
	    .setCancelable(true)
	    .setNeutralButton(R.string.ok_label, null)
	    .show();
	}
	
	public static void showInfoDialog(Context context, String title, String message){
		new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(message)
	    .setCancelable(true)
	    .setNeutralButton(R.string.ok_label, null)
	    .show();
	}
	
	/**
	 * Same as showInfoDialog but with the app logo as the icon.
	 */
	public static void showNotifDialog(Context context, String title, String message){
		new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(message)
	    .setCancelable(true)
	    .setNeutralButton(R.string.ok_label, null)
	    .setIcon(R.drawable.logo_crcc)
	    .show();
	}
	
	public static void showErrorAlert(Context context, String title, String message){
		new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(message)
	    .setCancelable(true)
	    .setNeutralButton(R.string.ok_label, null)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .show();
	}
	
	/**
	 * Resolves both resource ids to strings and delegates to the String overload.
	 */
	public static void showErrorAlert(Context context, int title, int message){
		showErrorAlert(context, context.getResources().getString(title),  context.getResources().getString(message));
	}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it when the work ends.
	 */
	public static ProgressDialog showSendingDataDialog(Context context, int title, int message){
		ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle(context.getResources().getString(title));
		progress.setMessage(context.getResources().getString(message));
		progress.show();
		return progress;
	}
	
	public static ProgressDialog showSendingDataDialog(Context context, String title, String message){
		ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle(title);
		progress.setMessage(message);
		progress.show();
		return progress;
	}
	
	/**
	 * Scales to newWidth while keeping the aspect ratio, without filtering. For example, 1600x1200
	 * to 800 gives 800x600. A zero-width bitmap would divide by zero.
	 */
	public static Bitmap resize(Bitmap bm, int newWidth) {
		int originalWidth = bm.getWidth();
		int originalHeight = bm.getHeight();
		int newHeight = originalHeight * newWidth / originalWidth;

	    return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
	}
	
	/**
	 * Crops equally from top and bottom to newHeight. For example, 800 tall to 600 gives
	 * cutVertical 100 and keeps rows 100 to 699. A newHeight taller than the bitmap makes the
	 * offset negative, and createBitmap then throws.
	 */
	public static Bitmap cut(Bitmap bm, int newHeight) {
		int originalHeight = bm.getHeight();
		int cutVertical = (originalHeight - newHeight)/2;
		
		return Bitmap.createBitmap(bm, 0, cutVertical, bm.getWidth(), newHeight);
	}
	
	public static void setImageHeight(Activity context, ImageView imageView, int imageWidth, int imageHeight) {
		// Targets 95% of the screen width. For example, 1080 gives 1026, and a 400x300 image then
		// gets height 1026*300/400 = 769.
		Double bannerWidth = Double.valueOf(getScreenWidth(context)*0.95);
	    
		int bannerHeight = bannerWidth.intValue() * imageHeight / imageWidth;
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		lp.width = bannerWidth.intValue();
		lp.height = bannerHeight;
		imageView.setLayoutParams(lp); 
	}
	
	/**
	 * Same as setImageHeight but at the full screen width.
	 */
	public static void setImageHeight100(Activity context, ImageView imageView, int imageWidth, int imageHeight) {
		Double bannerWidth = Double.valueOf(getScreenWidth(context)*1.0);
	    
		int bannerHeight = bannerWidth.intValue() * imageHeight / imageWidth;
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		lp.width = bannerWidth.intValue();
		lp.height = bannerHeight;
		imageView.setLayoutParams(lp); 
	}
	
	/*Dia de la semana*/
	public static String getDia(int dia){
		switch(dia){
			case Calendar.MONDAY:
				return "Lunes";
			case Calendar.TUESDAY:
				return "Martes";
			case Calendar.WEDNESDAY:
				return "Miercoles";
			case Calendar.THURSDAY:
				return "Jueves";
			case Calendar.FRIDAY:
				return "Viernes";
			case Calendar.SATURDAY:
				return "Sabado";
			case Calendar.SUNDAY:
				return "Domingo";
			default:
				return "";
		}
	}
	
	/*Devuelve el nombre del mes*/
	public static String getMes(int mes){
		switch(mes){
			case Calendar.JANUARY:
				return "Enero";
			case Calendar.FEBRUARY:
				return "Febrero";
			case Calendar.MARCH:
				return "Marzo";
			case Calendar.APRIL:
				return "Abril";
			case Calendar.MAY:
				return "Mayo";
			case Calendar.JUNE:
				return "Junio";
			case Calendar.JULY:
				return "Julio";
			case Calendar.AUGUST:
				return "Agosto";
			case Calendar.SEPTEMBER:
				return "Setiembre";
			case Calendar.OCTOBER:
				return "Octubre";
			case Calendar.NOVEMBER:
				return "Noviembre";
			case Calendar.DECEMBER:
				return "Diciembre";
			default:
				return "";
		}
	}
}
