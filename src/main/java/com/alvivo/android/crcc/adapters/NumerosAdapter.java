/*
 * RecyclerView adapter over the directory JSON array. onCreateViewHolder inflates row_directory,
 * the ViewHolder finds its two labels and icon and sets their font, and onBindViewHolder fills
 * them from the entry at that position. The icon and the tap action are chosen by the same tests
 * in the same order, an "@" first and the name second, so the picture on a row always matches what
 * a tap on it does.
 */
package com.alvivo.android.crcc.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the club directory from getDirectorio. Each entry holds NOMBRE and NUMERO, where NUMERO is
 * a phone number or an e-mail address. A tap mails, opens WhatsApp or calls, as DirectoryActivity
 * does.
 */
public class NumerosAdapter extends RecyclerView.Adapter<NumerosAdapter.ViewHolder> {
	
	private JSONArray data;
	
	public NumerosAdapter(JSONArray data) {
		this.data = data;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_directory, parent, false);
		return new ViewHolder(row);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// optString returns an empty string for a missing NOMBRE or NUMERO, which falls through to
		// the phone icon and a tap that starts a call to a bare "tel:".
		JSONObject item = data.optJSONObject(position);
		final String nombre = item.optString("NOMBRE");
		final String numero = item.optString("NUMERO");
		
		holder.nombre.setText(nombre);
		holder.numero.setText(numero);
		
		// Any "@" marks an e-mail; otherwise the name decides between WhatsApp and phone.
		if(numero.contains("@")) {
			holder.icon.setImageResource(R.drawable.icon_email);
		} else if(isWhatsapp(nombre)) {
			holder.icon.setImageResource(R.drawable.icon_whatsapp);
		} else {
			holder.icon.setImageResource(R.drawable.icon_telefono);
		}
		
		// The listener is set again on every bind, so a recycled row acts on the entry it now
		// shows, not the one it was created for.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirContacto(v.getContext(), nombre, numero);
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return data.length();
	}
	
	private static boolean isWhatsapp(String nombre) {
		// The match is exact and case-sensitive: an entry named "whatsapp" in lower case is
		// treated as a phone number.
		return nombre.equals("Whatsapp");
	}
	
	private static void abrirContacto(Context context, String nombre, String numero) {
		if(numero.contains("@")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", numero, null));
			context.startActivity(Intent.createChooser(intent, "Enviar Correo"));
		} else if(isWhatsapp(nombre)) {
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.whatsapp","com.whatsapp.Conversation"));
				// setAction replaces the ACTION_MAIN given to the constructor, so what is started
				// is a text send aimed at that component.
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				// WhatsApp addresses a chat by the number followed by this suffix.
				intent.putExtra("jid", numero + "@s.whatsapp.net");
				intent.setPackage("com.whatsapp");
				context.startActivity(intent);
			} catch (Exception ex) {
				// When that app is not installed startActivity throws, which lands here instead of
				// crashing the tap.
				UiUtils.showErrorAlert(context, "ERROR", "No se pudo conectar con whatsapp.");
			}
		} else {
			try {
				// ACTION_CALL needs the CALL_PHONE permission; without it a SecurityException is
				// thrown and caught below.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + numero));
				context.startActivity(intent);
			} catch (SecurityException ex) {
				UiUtils.showErrorAlert(context, "ERROR", "No se pudo realizar la llamada. Revisa los permisos en el Administrador de Aplicaciones.");
			}
		}
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView nombre;
		TextView numero;
		ImageView icon;
		
		public ViewHolder(View row) {
			super(row);
			nombre = row.findViewById(R.id.label1);
			numero = row.findViewById(R.id.label2);
			icon = row.findViewById(R.id.icon);
			// The typeface is set once per created holder, not on each bind.
			nombre.setTypeface(AppFonts.getSourceSansRegular(row.getContext().getAssets()));
			numero.setTypeface(AppFonts.getSourceSansRegular(row.getContext().getAssets()));
		}
	}
}
