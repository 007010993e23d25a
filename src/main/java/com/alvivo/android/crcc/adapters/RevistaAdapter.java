/*
 * Pages through magazine entries, one WebView per page loading the URL in the entry's IMAGEN
 * field. Each page is inflated fresh in instantiateItem and added to the container. The returned
 * view itself is the page key, which is why destroyItem removes it and isViewFromObject compares
 * by identity.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.alvivo.android.crcc.R;

import org.json.JSONObject;

public class RevistaAdapter extends PagerAdapter {

	Activity context;
	int layoutResourceId;
	JSONObject data[] = null;
	
	public RevistaAdapter (Activity context, JSONObject[] data) {
		this.context = context;
		this.layoutResourceId = R.layout.page_revista;
		this.data = data;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View row = context.getLayoutInflater().inflate(layoutResourceId, container, false);
		
		WebView webView = row.findViewById(R.id.webView);
		final ProgressBar progressBar = row.findViewById(R.id.progressBar);
		
		final JSONObject json = data[position];
		try {
			// Wide viewport, overview mode and zoom let a page larger than the screen be shown
			// scaled down and then pinch-zoomed.
			String url = json.getString("IMAGEN");
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.loadUrl(url);
			// The client hides this page's progress bar once a load finishes; until then the bar
			// stays visible.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);				
					progressBar.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		container.addView(row);
		
		return row;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}	
	
	private class Holder {
		WebView webView;
		ProgressBar progressBar;
	}
}
