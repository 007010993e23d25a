/*
 * Backs a list of caddies drawn from JSON objects and lets the user pick one. Each row shows a
 * photo, the full name and one or two schedule lines. The constructor chooses the mode: with data,
 * rows are bound from the array; without data, a single message row is shown. Tapping a row's
 * select button records the position here and the JSON object in the activity's selected field. It
 * then redraws the list, so getView paints only the picked row in the highlight colour.
 */
package com.alvivo.android.crcc.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfCaddiesActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class CaddiesAdapter extends ArrayAdapter<JSONObject> {

    int layoutResourceId;
    JSONObject[] data;
    /**
     * True only after the no-data constructor, which leaves data null; getView and getCount check
     * this flag first, so they never read the array in that mode.
     */
    boolean isEmpty;
    /**
     * Position of the highlighted row, with -1 meaning none. It is shared by all rows and compared
     * again on every getView call.
     */
    int selected;
    private GolfCaddiesActivity activity;
    ImageCache cache;

    public CaddiesAdapter(GolfCaddiesActivity activity, JSONObject[] data) {
        super(activity, R.layout.row_caddie, data);
        this.activity = activity;
        this.layoutResourceId = R.layout.row_caddie;
        this.data = data;
        this.selected = -1;
        this.cache = new ImageCache(activity);
    }

    public CaddiesAdapter(GolfCaddiesActivity activity) {
        super(activity, R.layout.row_caddie_empty, new JSONObject[0]);
        this.activity = activity;
        this.layoutResourceId = R.layout.row_caddie_empty;
        this.isEmpty = true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // In empty mode every call inflates a fresh message row and returns it without a holder,
        // so convertView is never reused.
        if (isEmpty) {
            View messageRow = activity.getLayoutInflater().inflate(this.layoutResourceId, parent, false);
            TextView title = messageRow.findViewById(R.id.label0);
            title.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
            return messageRow;
        }

        Holder holder = null;

        // On a row's first use, inflate it, look up its views once and keep them in a Holder on
        // the row's tag; recycled rows read the holder back instead.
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
            // label2 gets a font here but no text anywhere in this adapter, so it keeps what the
            // layout gives it.
            holder.label2.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));
            holder.horario.setTypeface(AppFonts.getSourceSansRegular(activity.getAssets()));

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // A missing key makes getString throw. The catch below only logs it, so the row comes back
        // partly bound and may still show values from the entry it last held.
        final JSONObject json = data[position];
        try {
            holder.caddieImg.url = json.getString("FOTO");
            UiUtils.loadImageUrl(cache, holder.caddieImg, holder.caddieImg.url, true, activity);

            String nombre = json.getString("NOMBRE");
            String apellidos = json.getString("APELLIDOS");
            holder.nombre.setText(String.format("%s %s", nombre, apellidos));
            String hora1 = json.getString("HORARIO1");
            String hora2 = json.getString("HORARIO2");

            // An empty HORARIO2 gives a single schedule line; otherwise both values are stacked on
            // two lines.
            String listaHoras = hora2.isEmpty()
                    ? hora1
                    : String.format("%s\n%s", hora1, hora2);

            holder.horario.setText(listaHoras);

            // The listener is set again on every bind so it captures this row's current position
            // and object, not those of the entry the recycled view showed before.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = position;
                    activity.selected = json;
                    notifyDataSetChanged();
                }
            });

            // Both branches set the colour because a recycled view may still carry the highlight
            // from another position.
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
        // Empty mode reports one row so that the message layout is drawn.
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
