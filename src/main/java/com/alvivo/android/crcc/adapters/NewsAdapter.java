/*
 * Fills a list of news items from JSON objects. Each row shows an image loaded by URL through the
 * shared ImageCache, a title and the first body paragraph. Rows are recycled with a holder kept in
 * the view's tag, and fonts are set only when a row is first created.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class NewsAdapter extends ArrayAdapter<JSONObject> {

    ImageCache imageCache;
    Activity context;
    int layoutResourceId;
    JSONObject[] data;

    public NewsAdapter(Activity context, JSONObject[] data, ImageCache imageCache) {
        super(context, R.layout.row_news, data);
        this.context = context;
        layoutResourceId = R.layout.row_news;
        this.data = data;
        this.imageCache = imageCache;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder;

        if(row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.image = row.findViewById(R.id.foto);
            holder.titulo = row.findViewById(R.id.titulo);
            holder.texto = row.findViewById(R.id.texto);
            holder.titulo.setTypeface(AppFonts.getRalewayExtraBold(context.getAssets()));
            holder.texto.setTypeface(AppFonts.getRaleway(context.getAssets()));
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        JSONObject item = data[position];
        try {
            // Clears the old picture first, so a reused row shows no image until the new one loads
            // rather than another item's image.
            holder.image.setImageBitmap(null);
            String imagen = item.getString("IMAGEN");
            final String url = !imagen.contains("https") ? imagen.replace("http", "https") : imagen;
            UiUtils.loadImageUrl(imageCache, holder.image, url, false, null);
            holder.titulo.setText(item.getString("TITULO"));
            // Only the first BODY entry is shown; "&nbsp;" becomes a space, other entities stay as
            // written.
            holder.texto.setText(item.getJSONArray("BODY").getJSONObject(0).getString("CONTENIDO").replaceAll("&nbsp;", " "));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return row;
    }


    @Override
    public int getCount() {
        return data.length;
    }

    private class Holder {
        UrlImageView image;
        TextView titulo;
        TextView texto;
    }
}
