/*
 * Shows one news item that arrives as a JSON string in the "DATA" intent extra, rendering it into
 * a JsonContentScrollView. The add calls run in reading order: header image, social-media row for
 * the same image URL, title, a divider, then each BODY entry. A BODY entry whose TIPO is "LINK"
 * becomes a link built from CONTENIDO and LINK, and every other entry becomes text with &nbsp;
 * turned into spaces. A JSON error stops rendering where it happens.
 */
package com.alvivo.android.crcc;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.JsonContentScrollView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details);
		View actionBarView = UiUtils.setActionBar(getSupportActionBar(), this.getLayoutInflater(), false, "NOTICIAS", this);
		UiUtils.setBackActionBar(actionBarView, this);

		ScrollView scrollView = findViewById(R.id.scrollView);
		JsonContentScrollView contentScrollView = new JsonContentScrollView(this, scrollView, new ImageCache(this));

		String dataStr = getIntent().getStringExtra("DATA");
		JSONParser parser = new JSONParser();
		JSONObject news = parser.getJSONFromString(dataStr);
		try {
			// The IMAGEN URL feeds both the header image and the social-media row on the next
			// line.
			contentScrollView.addImage(news.getString("IMAGEN"), false, false);
			contentScrollView.addSocialMedia(news.getString("IMAGEN"), null, "", this);
			contentScrollView.addTitle(news.getString("TITULO"));
			contentScrollView.addDivision(1);

			//Leo el contenido de la noticia.
			JSONArray content = news.getJSONArray("BODY");
			for (int i=0; i < content.length(); i++) {
				JSONObject contentLine = content.getJSONObject(i);
				// Only an exact, case-sensitive "LINK" type takes this branch, so unknown or
				// differently cased types fall through to plain text.
				if (contentLine.getString("TIPO").equals("LINK")) {
					contentScrollView.addLink(contentLine.getString("CONTENIDO"), contentLine.getString("LINK"));
				}
				else {
					// replaceAll takes a regex, but "&nbsp;" has no special characters, so it
					// matches literally.
					contentScrollView.addText(contentLine.getString("CONTENIDO").replaceAll("&nbsp;", " "));
				}
			}
		}
		catch(Exception e) {
			// A missing key throws and ends the loop early, and entries already added stay on
			// screen.
			e.printStackTrace();
		}
	}
}
