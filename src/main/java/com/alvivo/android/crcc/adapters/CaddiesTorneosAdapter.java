/*
 * Lists the caddies offered for a tournament from JSON objects and lets the user choose one. Each
 * row shows a photo, the name decoded from HTML and one or two schedule lines. One constructor
 * binds an array of entries; the other shows a lone message row. A tap on a select button stores
 * the position here and the object in the activity's selected field, then refreshes the list so
 * the chosen row alone is tinted.
 */
package com.alvivo.android.crcc.adapters;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfTorneosCaddiesActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class CaddiesTorneosAdapter extends ArrayAdapter<JSONObject> {

    int layoutResourceId;
    JSONObject[] data;
    /**
     * Set only by the no-data constructor, where data stays null; getView and getCount test it
     * before touching the array.
     */
    boolean isEmpty;
    /**
     * Index of the tinted row, or -1 when nothing is chosen; every row compares itself to it when
     * bound.
     */
    int selected;
    private GolfTorneosCaddiesActivity activity;
    ImageCache cache;

    public CaddiesTorneosAdapter(GolfTorneosCaddiesActivity activity, JSONObject[] data) {
        super(activity, R.layout.row_caddie, data);
        this.activity = activity;
        this.layoutResourceId = R.layout.row_caddie;
        this.data = data;
        this.selected = -1;
        cache = new ImageCache(activity);
    }

    public CaddiesTorneosAdapter(GolfTorneosCaddiesActivity activity) {
        super(activity, R.layout.row_caddie_empty, new JSONObject[0]);
        this.activity = activity;
        this.layoutResourceId = R.layout.row_caddie_empty;
        this.isEmpty = true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // The message row is inflated anew on each call and has no holder, so convertView is
        // ignored here.
        if (isEmpty) {
            View messageRow = activity.getLayoutInflater().inflate(this.layoutResourceId, parent, false);
            TextView title = messageRow.findViewById(R.id.label0);
            title.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
            return messageRow;
        }

        Holder holder = null;

        // Views are found once when a row is first inflated and cached in a Holder on its tag; a
        // recycled row takes the cached holder back.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.content = row.findViewById(R.id.contenLayout);
            holder.caddieImg = row.findViewById(R.id.image);
            holder.selectBtn = row.findViewById(R.id.selectButton);
            holder.nombre = row.findViewById(R.id.label1);
            holder.label2 = row.findViewById(R.id.label2);
            holder.horario = row.findViewById(R.id.label3);

            holder.nombre.setTypeface(AppFonts.getSourceSansBold(activity.getAssets()));
            // label2 receives a font but no text in this adapter.
            holder.label2.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
            holder.horario.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // If any expected key is absent, getString throws; the exception is logged and the row is
        // returned with whatever was bound up to that point, possibly left over from a previous
        // entry.
        final JSONObject json = data[position];
        try {
            holder.caddieImg.url = json.getString("FOTO");
            UiUtils.loadImageUrl(cache, holder.caddieImg, holder.caddieImg.url, true, activity);

            String nombre = json.getString("NOMBRE");
            String apellidos = json.getString("APELLIDOS");
            // Html.fromHtml turns HTML entities and tags in the names into plain text, so for
            // example Jos&eacute; is displayed as José.
            String nombreFormateado = Html.fromHtml(nombre).toString();
            String apellidosFormateado = Html.fromHtml(apellidos).toString();
            holder.nombre.setText(String.format("%s %s", nombreFormateado, apellidosFormateado));
            String hora1 = json.getString("HORARIO1");
            String hora2 = json.getString("HORARIO2");

            // When HORARIO2 is empty, only HORARIO1 is shown; otherwise the two schedules go on
            // separate lines.
            String listaHoras = hora2.isEmpty()
                    ? hora1
                    : String.format("%s\n%s", hora1, hora2);

            holder.horario.setText(listaHoras);

            // The listener is replaced on each bind so it refers to this position and object
            // rather than whatever the recycled view held.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = position;
                    activity.selected = json;
                    notifyDataSetChanged();
                }
            });

            // Setting both colours matters because a recycled view may still be tinted from the
            // row it showed before.
            if (selected == position) {
                holder.content.setBackgroundColor(Color.parseColor("#4caaa8"));
            } else {
                holder.content.setBackgroundColor(Color.WHITE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        // In empty mode the list has exactly one row, the message.
        if (isEmpty) return 1;
        return this.data.length;
    }

    private class Holder {
        UrlImageView caddieImg;
        RelativeLayout content;
        TextView label2;
        TextView nombre;
        TextView horario;
        Button selectBtn;
    }
}
