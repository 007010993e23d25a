/*
 * Shows a ranking list passed as JSON in the "DATA" intent extra. The top-level NOMBRE and IMAGEN
 * are packed into a synthetic entry with TIPO "HEADER" at index 0, and each RANKING entry follows,
 * shifted up by one. The adapter therefore receives one array holding the header and the rows,
 * together with the stored user id.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.RankingAdapter;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingInfoActivity extends AppCompatActivity {
	private ListView list;
	private RankingAdapter adapter;
	private JSONObject[] data;
	private Activity context;
	private ImageCache imageCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking_info);
		View actionBarView = UiUtils.setActionBar(getSupportActionBar(), this.getLayoutInflater(), false, "RANKING", this);
		UiUtils.setBackActionBar(actionBarView, this);

		context = this;
		imageCache = new ImageCache(this);
		list = findViewById(R.id.listView);

		try {
			String rankingStr = getIntent().getStringExtra("DATA");
			JSONParser parser = new JSONParser();
			JSONObject mainData = parser.getJSONFromString(rankingStr);
			JSONArray localdata = mainData.getJSONArray("RANKING");
			// One extra slot for the header: 5 ranking entries give an array of 6, with the header
			// at 0 and the entries at 1 through 5.
			data = new JSONObject[localdata.length()+1];
			JSONObject headerData = new JSONObject();
			headerData.put("TIPO", "HEADER");
			headerData.put("NOMBRE", mainData.getString("NOMBRE"));
			headerData.put("IMAGEN", mainData.getString("IMAGEN"));
			data[0] = headerData;

			for (int i=0; i < localdata.length(); i++) {
				data[i+1] = localdata.getJSONObject(i);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		UserPreferences prefs = new UserPreferences(this);
		adapter = new RankingAdapter(context, data, imageCache, prefs.getUserId());
		list.setAdapter(adapter);
	}
}
