/*
 * Builds the guest-entry list, where each guest is a name and an ID number kept in two parallel
 * lists that the activity passes in and shares by reference. The list shows one editable row per
 * guest, then an add row, then a send row. Edits are written straight back into the lists. The two
 * buttons hand control to the activity's nuevoInvitado and enviarRequest, so the activity can add
 * a guest or send the typed values without reading any views.
 */
package com.alvivo.android.crcc.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.InvitadosActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.CustomEditText;
import com.alvivo.android.crcc.utils.AppFonts;

import java.util.List;

public class InvitadosAdapter extends ArrayAdapter<String>{
    InvitadosActivity context;
    int layoutResourceId;
    /**
     * Must hold at least as many entries as cedulas, because every guest row reads both lists with
     * the same index.
     */
    List<String> nombres;
    List<String> cedulas;

    public InvitadosAdapter(InvitadosActivity context, List<String> nombres, List<String> cedulas) {
        // The ID list is the backing list given to the base class; getCount below overrides the
        // count the base class would report.
        super(context, R.layout.row_invitados, cedulas);
        this.context = context;
        layoutResourceId = R.layout.row_invitados;
        this.nombres = nombres;
        this.cedulas = cedulas;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder;

        // Views are looked up and fonts set only when a row is first inflated; a reused row takes
        // its holder back from the tag.
        if(row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.nuevoLayout = row.findViewById(R.id.invitados_otro_layout);
            holder.nuevoInvitadoBtn = row.findViewById(R.id.otroInvitadoBtn);
            holder.rowLayout = row.findViewById(R.id.invitados_row_layout);
            holder.cedula = row.findViewById(R.id.cedulaField);
            holder.nombre = row.findViewById(R.id.nombreField);
            holder.enviarLayout = row.findViewById(R.id.invitados_enviar_layout);
            holder.enviarBtn = row.findViewById(R.id.enviarButton);
            holder.nuevoInvitadoBtn.setTypeface(AppFonts.getRaleway(context.getAssets()));
            ((TextView)row.findViewById(R.id.label0)).setTypeface(AppFonts.getRaleway(context.getAssets()));
            ((TextView)row.findViewById(R.id.label1)).setTypeface(AppFonts.getRaleway(context.getAssets()));
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Every row holds all three layouts, so all are hidden first and then just one is shown;
        // otherwise a reused row could keep its previous position's layout visible.
        holder.nuevoLayout.setVisibility(View.GONE);
        holder.rowLayout.setVisibility(View.GONE);
        holder.enviarLayout.setVisibility(View.GONE);
        // Positions below the guest count are guest rows. With 3 guests, positions 0-2 edit
        // guests, 3 is the add row and 4 is the send row.
        if(position < cedulas.size() ) {
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.nombre.setText(nombres.get(position));
            holder.cedula.setText(cedulas.get(position));
            // position is final and captured, so each watcher writes to the index of the row it
            // was attached for.
            holder.nombre.setTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Hides the activity's logo as soon as the user starts typing in a guest
                    // field.
                    context.logo.setVisibility(View.GONE);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeps the shared list in step with the field, so the activity reads the
                    // edited name from the list.
                    nombres.set(position, editable.toString());
                }
            });
            holder.cedula.setTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    context.logo.setVisibility(View.GONE);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    cedulas.set(position, editable.toString());
                }
            });
        } else {
            if(position == cedulas.size()) {
                holder.nuevoLayout.setVisibility(View.VISIBLE);
                holder.nuevoInvitadoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.nuevoInvitado();
                    }
                });
            } else {
                holder.enviarLayout.setVisibility(View.VISIBLE);
                holder.enviarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.enviarRequest();
                    }
                });
            }
        }
        return row;
    }

    @Override
    public int getCount() {
        // The add and send rows follow the guests; with no guests the count is 2 and only those
        // two rows show.
        return cedulas.size() + 2;
    }

    private class Holder {
        RelativeLayout nuevoLayout;
        RelativeLayout rowLayout;
        RelativeLayout enviarLayout;
        CustomEditText cedula;
        CustomEditText nombre;
        Button nuevoInvitadoBtn;
        Button enviarBtn;
    }
}
