/*
 * Binds chat messages to RecyclerView rows. Each row shows either an image with its date below it,
 * or the text with a small date appended, and the current user's messages are pushed to the right.
 * Binding also has a side effect: each unread message from another user is reported to the server
 * as read, through the shared response handler. So a message is marked read when its row is bound.
 * Tapping an image opens a larger copy in a popup. Because rows are recycled, each branch of
 * onBindViewHolder resets the visibility and sizes that the other branch changes.
 */
package com.alvivo.android.crcc.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.ServerClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatViewAdapter extends RecyclerView.Adapter<ChatViewAdapter.ViewHolderChat> {

    ArrayList<Mensaje> data;
    /**
     * Id of the current user as a decimal string. It decides which messages count as one's own,
     * which get the check mark and which are right-aligned, and it must parse as an integer.
     */
    String userId;
    Context context;
    /**
     * Handler passed to every read-status update; this adapter does nothing with the reply itself.
     */
    AsyncHttpResponseHandler response;
    View view;

    public ChatViewAdapter(ArrayList<Mensaje> data, String userId, Context context, AsyncHttpResponseHandler response, View view) {
        this.data = data;
        this.userId = userId;
        this.context = context;
        this.response = response;
        this.view = view;
    }

    @NonNull
    @Override
    public ViewHolderChat onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_conversation,null,false);
        return new ViewHolderChat(view);
    }

    /**
     * Only swaps the list reference and sends no change notification, so the caller must refresh
     * the adapter afterwards.
     */
    public void setData(ArrayList<Mensaje> data) {
        this.data = data;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolderChat holder, int position) {
        final Mensaje mensaje = data.get(position);

        boolean esDeOtroUsuario = !mensaje.getUsuario().equals(userId);
        boolean mensajeNoLeido = mensaje.getLeido() == 0;

        // Only other users' messages with leido 0 are reported. The local Mensaje is not changed
        // here, so binding the same row again before the data is refreshed sends the update again.
        if (esDeOtroUsuario && mensajeNoLeido) {
            ServerClient.updateMensaje(mensaje.getMensajeId(), "1", response);
        }

        if (mensaje.getContieneImagen() == 1){
            holder.imageView.setVisibility(View.VISIBLE);
            // The placeholder is set before the Picasso load so a recycled row does not show the
            // previous message's picture while the new one loads.
            holder.imageView.setImageResource(R.drawable.imagen_sin_cargar);
            // A row last bound to a text message has the image collapsed and the date hidden; the
            // layout's 200dp square and the date come back here.
            int lado = (int) (200 * context.getResources().getDisplayMetrics().density);
            holder.imageView.getLayoutParams().width = lado;
            holder.imageView.getLayoutParams().height = lado;
            holder.fechaTextView.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(mensaje.getFileURL())
                    .into(holder.imageView);

            holder.fechaTextView.setText(holder.formatDateString(mensaje.getFecha()));

            // Set on each bind so the popup opens this message's URL and not the one the recycled
            // row showed before.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.showPopup(mensaje.getFileURL());
                }
            });

            holder.chatText.setVisibility(View.GONE);
        } else {
            String inicial = mensaje.getMensaje();
            // One trailing newline is dropped so it does not add an extra blank line before the
            // date.
            String chatTexto = inicial.endsWith("\n")
                    ? inicial.substring(0, inicial.length() - 1)
                            :inicial;

            // Html.fromHtml treats raw newlines as spaces, so they are turned into br tags to keep
            // the line breaks.
            chatTexto = chatTexto.replace("\n", "<br>");
            String fecha = holder.formatDateString(mensaje.getFecha());
            if (mensaje.getUsuario().equals(userId)){
                // Own messages get a check mark after the date; it is coloured below once the
                // message has been read.
                fecha += " ✓";
            }
            // Body, a blank line, then the date; for example, text Hola with date 07:14 PM ✓ gives
            // Hola, newline, newline, 07:14 PM ✓.
            String mensajeCompleto = Html.fromHtml(chatTexto).toString() + "\n\n" + fecha;

            // The span covers the second newline plus the date. In the example, palabra is 11
            // characters and is first found at index 5, so the span runs from 5 to 16. It shrinks
            // that part to 70% and aligns it to the opposite side.
            String palabra = "\n" + fecha;
            int primeraAparicion = mensajeCompleto.indexOf(palabra);
            int finalPalabra = primeraAparicion + palabra.length();
            SpannableString styledString = new SpannableString(mensajeCompleto);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);
            styledString.setSpan(sizeSpan, primeraAparicion, finalPalabra, 0);
            AlignmentSpan.Standard alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
            styledString.setSpan(alignmentSpan, primeraAparicion, finalPalabra, 0);

            if (mensaje.getUsuario().equals(userId) && mensaje.getLeido() == 1) {
                // When an own message has leido 1, only the single check-mark character is
                // coloured link_blue.
                int primeraAparicionLeido = mensajeCompleto.indexOf("✓");
                styledString.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.link_blue)),
                        primeraAparicionLeido,
                        primeraAparicionLeido + 1,
                        0);
            }

            holder.chatText.setText(styledString);
            // A row last bound to an image message has the text hidden.
            holder.chatText.setVisibility(View.VISIBLE);

            // Zero width and height collapse the image view, and the date under it is hidden,
            // undoing what the image branch sets.
            holder.imageView.getLayoutParams().width = 0;
            holder.imageView.getLayoutParams().height = 0;
            holder.fechaTextView.setVisibility(View.GONE);
        }

        // Own messages are biased to the right, others to the left
        boolean align = Integer.valueOf(userId).intValue() == Integer.valueOf(mensaje.getUsuario()).intValue();
        // align compares the ids as integers, so 07 and 7 match and a non-numeric id throws
        // NumberFormatException. The bias goes into a copy of the row's constraints that is
        // applied back: 1 puts chatText at the right end, 0 at the left.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(holder.constraintLayout);
        constraintSet.setHorizontalBias(holder.chatText.getId(),align?1:0);
        constraintSet.applyTo(holder.constraintLayout);
    }

    @Override
    public int getItemCount() {


        return data.size();
    }

    /**
     * Holds the row's four views, looked up once when it is created. It also formats dates and
     * opens the image popup, which uses this row's imageView as its anchor.
     */
    public class ViewHolderChat extends RecyclerView.ViewHolder{
        TextView chatText;
        ConstraintLayout constraintLayout;
        ImageView imageView;
        TextView fechaTextView;

        public ViewHolderChat(@NonNull View itemView) {
            super(itemView);
            chatText = itemView.findViewById(R.id.textViewChatText);
            constraintLayout = itemView.findViewById(R.id.constraintLayout_chats);
            imageView = itemView.findViewById(R.id.imageViewMensaje);
            fechaTextView = itemView.findViewById(R.id.textViewFechaImg);
        }

        /**
         * Parses a timestamp in the form yyyy-MM-dd HH:mm:ss and shortens it depending on how near
         * it is: time only for today, day and month for this year, the full date otherwise. A
         * string that does not parse is logged and gives an empty string.
         */
        public String formatDateString(String dateString) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputTodayFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            SimpleDateFormat outputThisYearFormat = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
            SimpleDateFormat outputOtherYearFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

            try {
                Date date = inputFormat.parse(dateString);
                Date today = new Date();

                if (isSameDay(date, today)) {
                    return outputTodayFormat.format(date); // Display time (e.g., 07:14 PM)
                } else if (isSameYear(date, today)) {
                    return outputThisYearFormat.format(date); // Display day and time (e.g., 05 Aug, 07:14 PM)
                } else {
                    return outputOtherYearFormat.format(date); // Display day, month, year, and time (e.g., 07 Sep 2022, 01:01 PM)
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Same calendar day in the device's default time zone, found by comparing yyyyMMdd
         * strings.
         */
        private boolean isSameDay(Date date1, Date date2) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            return dayFormat.format(date1).equals(dayFormat.format(date2));
        }

        /**
         * Same calendar year, found the same way by comparing four-digit year strings.
         */
        private boolean isSameYear(Date date1, Date date2) {
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            return yearFormat.format(date1).equals(yearFormat.format(date2));
        }

        /**
         * Shows the image in a focusable popup, full width and centred over the window of this
         * row's imageView.
         */
        private void showPopup(String imagePath) {

            View popupView = LayoutInflater.from(context).inflate(R.layout.image_popup, null);
            ImageView popupImageView = popupView.findViewById(R.id.popupImageView);

            Picasso.get()
                    .load(imagePath)
                    .into(popupImageView);

            // Get the screen height
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            // 400 is raw pixels, not dp, so the gap left above and below the popup varies with
            // screen density.
            int popupHeight = screenHeight-400;

            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    popupHeight,
                    true
            );

            popupWindow.showAtLocation(imageView, Gravity.CENTER, 0, 0);
        }
    }
}
