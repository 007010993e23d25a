/*
 * Renders the user's reservations as rows with an icon, the type, a weekday date and up to four
 * detail lines chosen by TIPO. When built with the single-argument constructor, it shows one
 * placeholder row instead. getView inflates a new row and tags it with a Holder, then fills it
 * from the JSON item; the cancel button forwards the type and ID to the ReservasFragment. Times
 * arrive either as HH:mm:ss strings, converted by formatHora, or as integers such as 930,
 * converted by militaryToNormal.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.fragments.ReservasFragment;
import com.alvivo.android.crcc.utils.AppFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReservacionesAdapter extends ArrayAdapter<JSONObject>
{
	
	Activity		context;
	int				layoutResourceId;
	JSONObject[]	data;
	/**
	 * isEmpty is set to true only by the single-argument constructor, and it switches getView to
	 * the placeholder layout.
	 */
	boolean			isEmpty;
	ReservasFragment fragment;

	public ReservacionesAdapter (Activity context,ReservasFragment fragment,
	                             JSONObject[] data)
	{
		super (context, R.layout.row_reservacion, data);
		this.context = context;
		this.fragment=fragment;
		layoutResourceId = R.layout.row_reservacion;
		this.data = data;
	}
	
	/**
	 * In placeholder mode, one blank JSONObject makes the count 1, so the list shows exactly one
	 * row of the empty layout. No fragment is set, so there is no cancel action.
	 */
	public ReservacionesAdapter (Activity context)
	{
		super (context, R.layout.row_resercacion_empty, new JSONObject[]
		{ new JSONObject () });
		this.context = context;
		layoutResourceId = R.layout.row_resercacion_empty;
		this.data = new JSONObject[]
		{ new JSONObject () };
		this.isEmpty = true;
	}
	
	@Override
	public View getView (int position,
	                     View convertView,
	                     ViewGroup parent)
	{
		View row = convertView;
		Holder holder = null;
		
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater ();
			row = inflater.inflate (layoutResourceId, parent, false);
			
			// In placeholder mode the row is returned right after inflation, with no Holder, no
			// tag and no data binding.
			if (isEmpty)
			{
				TextView lbl = row.findViewById (R.id.label1);
				lbl.setTypeface (AppFonts.getSourceSansRegular (context.getAssets ()));
				return row;
			}
			else
			{
				holder = new Holder ();
				holder.image = row.findViewById (R.id.logo);
				holder.titulo = row.findViewById (R.id.titulo);
				holder.fecha = row.findViewById (R.id.fecha);
				holder.label1 = row.findViewById (R.id.label1);
				holder.label2 = row.findViewById (R.id.label2);
				holder.label3 = row.findViewById (R.id.label3);
				holder.label4 = row.findViewById (R.id.label4);
				holder.cancelButton = row.findViewById (R.id.cancelButon);
				
				// Fonts are applied once at inflation, and recycled rows keep them.
				holder.titulo.setTypeface (AppFonts.getRalewayBold (context.getAssets ()));
				holder.fecha.setTypeface (AppFonts.getRalewayLight (context.getAssets ()));
				holder.label1.setTypeface (AppFonts.getSourceSansRegular (context.getAssets ()));
				holder.label2.setTypeface (AppFonts.getSourceSansRegular (context.getAssets ()));
				holder.label3.setTypeface (AppFonts.getSourceSansRegular (context.getAssets ()));
				holder.label4.setTypeface (AppFonts.getSourceSansRegular (context.getAssets ()));
				
				row.setTag (holder);
			}
		}
		else
		{
			holder = (Holder) row.getTag ();
		}
		
		JSONObject reservacion = data[position];
		
		try
		{
			final String tipo = reservacion.getString ("TIPO");
			final String id = reservacion.getString ("ID");
			holder.titulo.setText (tipo);
			
			// One formatter serves both the date and, through formatHora, the times. The date must
			// therefore be formatted with "EEEE dd MMMM" before any formatHora call changes the
			// pattern. Day and month names follow the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault ());
			Date date = sdf.parse (reservacion.getString ("FECHA"));
			sdf.applyPattern ("EEEE dd MMMM");
			
			holder.fecha.setText (sdf.format (date));
			
			// The listener captures this item's tipo and id, so a recycled row cancels the item it
			// currently shows.
			holder.cancelButton.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					fragment.cancelar (tipo, id);
				}
			});
			
			// Each check compares TIPO exactly against a different value, so at most one branch
			// runs. Every branch sets the icon and all four labels, so values left from a recycled
			// row are replaced.
			if (tipo.equals ("Raquetball"))
			{
				holder.image.setImageResource (R.drawable.btn_raquet);
				holder.label1.setText (String.format ("Inicio: %s", formatHora (reservacion.getString ("HORA"), sdf)));
				holder.label2.setText (String.format ("Fin: %s", formatHora (reservacion.getString ("FIN"), sdf)));
				holder.label3.setText (String.format ("Cancha: %s", reservacion.getString ("CANCHA")));
				holder.label4.setText ("");
			}
			
			if (tipo.equals ("Spinning"))
			{
				holder.image.setImageResource (R.drawable.btn_spinning);
				holder.label1.setText (String.format ("Inicio: %s", formatHora (reservacion.getString ("HORA"), sdf)));
				holder.label2.setText ("");
				holder.label3.setText (String.format ("Instructor: %s", reservacion.getString ("INSTRUCTOR")));
				holder.label4.setText ("");
			}
			
			if (tipo.equals ("Tenis"))
			{
				holder.image.setImageResource (R.drawable.btn_tenis);
				holder.label1.setText (String.format ("Inicio: %s", formatHora (reservacion.getString ("HORA"), sdf)));
				holder.label2.setText (String.format ("Fin: %s", formatHora (reservacion.getString ("FIN"), sdf)));
				holder.label3.setText (String.format ("Cancha: %s", reservacion.getString ("CANCHA")));
				String cady = reservacion.getString ("CADY");
				// A CADY value of "1" shows Si, and any other value shows No.
				holder.label4.setText (String.format ("Cady: %s", cady.equals ("1") ? "Si"
				        : "No"));
			}
			
			if (tipo.equals ("Golf"))
			{
				holder.image.setImageResource (R.drawable.btn_golf);
				holder.label1.setText (String.format ("Tee Time: %s", formatHora (reservacion.getString ("HORA"), sdf)));
				holder.label2.setText ("");
				holder.label3.setText (String.format ("Jugadores: %s", reservacion.getString ("PERSONAS")));
				holder.label4.setText (String.format ("Hoyos : %s", reservacion.getString ("HOYOS")));
			}
			
			if (tipo.equals ("Restaurante"))
			{
				holder.image.setImageResource (R.drawable.btn_rest_events);
				holder.label1.setText (reservacion.getString ("NOMBRE"));
				// Restaurant, gym, class and appointment times are read as integers with getInt
				// and go through militaryToNormal rather than formatHora.
				holder.label2.setText (String.format ("Hora: %s", militaryToNormal (reservacion.getInt ("HORA"))));
				holder.label3.setText (String.format ("Personas: %s", reservacion.getString ("CANTIDAD")));
				holder.label4.setText (String.format ("No de reservación : %s", reservacion.getString ("ID")));
			}
			
			if (tipo.equals ("Evento"))
			{
				holder.image.setImageResource (R.drawable.btn_rest_events);
				holder.label1.setText (reservacion.getString ("NOMBRE"));
				holder.label2.setText (" ");
				holder.label3.setText (String.format ("Personas: %s", reservacion.getString ("CANTIDAD")));
				holder.label4.setText (String.format ("No de reservación : %s", reservacion.getString ("ID")));
			}
			
			if (tipo.equals ("Gimnasio"))
			{
				holder.image.setImageResource (R.drawable.btn_gym);
				holder.label1.setText (String.format ("Hora: %s", militaryToNormal (reservacion.getInt ("HORA"))));
				holder.label2.setText (String.format ("Fin: %s", militaryToNormal (reservacion.getInt ("FIN"))));
				holder.label3.setText (String.format ("Sala: %s", reservacion.getString ("SALA")));
				holder.label4.setText (String.format ("No de reservación : %s", reservacion.getString ("ID")));
			}
			
			if (tipo.equals ("Clase"))
			{
				holder.image.setImageResource (R.drawable.btn_gym);
				// Clase and Cita replace the TIPO title with the item's NOMBRE.
				holder.titulo.setText (reservacion.getString ("NOMBRE"));
				holder.label1.setText (String.format ("Hora: %s", militaryToNormal (reservacion.getInt ("HORA"))));
				holder.label2.setText (String.format ("Fin: %s", militaryToNormal (reservacion.getInt ("FIN"))));
				holder.label3.setText (String.format ("Sala: %s", reservacion.getString ("SALA")));
				holder.label4.setText (String.format ("No de reservación : %s", reservacion.getString ("ID")));
			}
			
			if (tipo.equals ("Cita"))
			{
				holder.image.setImageResource (R.drawable.btn_gym);
				holder.titulo.setText (reservacion.getString ("NOMBRE"));
				holder.label1.setText (String.format ("Hora: %s", militaryToNormal (reservacion.getInt ("HORA"))));
				holder.label2.setText (String.format ("Fin: %s", militaryToNormal (reservacion.getInt ("FIN"))));
				holder.label3.setText (String.format ("No de reservación : %s", reservacion.getString ("ID")));
				holder.label4.setText ("");
			}
		}
		catch (Exception e)
		{
			// A missing key or an unparsable date or time is only logged. Labels set before the
			// failure stay, and the row is still returned.
			e.printStackTrace ();
		}
		
		return row;
	}
	
	/**
	 * Reuses the caller's formatter. It parses hora as HH:mm:ss, so "14:15:00" becomes "02:15"
	 * with the default locale's AM/PM marker. The pattern is left at "hh:mm a", so each call
	 * reapplies its input pattern first.
	 */
	private String formatHora (String hora,
	                           SimpleDateFormat sdf)
	        throws Exception
	{
		sdf.applyPattern ("HH:mm:ss");
		Date date = sdf.parse (hora);
		sdf.applyPattern ("hh:mm a");
		return sdf.format (date);
	}
	
	private String militaryToNormal (int time)
	{
		SimpleDateFormat inFormat = null;
		
		// Values below 1000 have three digits, so "Hmm" reads a single hour digit: 930 becomes
		// 09:30 AM. 1415 uses "HHmm" and becomes 02:15 PM. Locale.ENGLISH fixes the AM/PM text.
		if (time >= 1000)
			inFormat = new SimpleDateFormat ("HHmm", Locale.ENGLISH);
		else
			inFormat = new SimpleDateFormat ("Hmm", Locale.ENGLISH);
		
		SimpleDateFormat outFormat = new SimpleDateFormat ("hh:mm a", Locale.ENGLISH);
		Date date = null;
		try
		{
			date = inFormat.parse (String.valueOf (time));
		}
		catch (ParseException e)
		{
			e.printStackTrace ();
		}
		return outFormat.format (date);
	}
	
	@Override
	public int getCount ()
	{
		// In placeholder mode this is 1, from the single blank object.
		return data.length;
	}
	
	private class Holder
	{
		ImageView	image;
		TextView	titulo;
		TextView	fecha;
		TextView	label1;
		TextView	label2;
		TextView	label3;
		TextView	label4;
		Button		cancelButton;
	}
}
