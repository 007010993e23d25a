/*
 * Shows the user's invitations, each a JSON object, in a RecyclerView and gives every row two
 * actions. Cancelling asks for confirmation and sends the row's ID_VISITA to the server through
 * ServerClient while a progress dialog shows. On a validated reply it recreates the activity.
 * Sharing encodes the same ID_VISITA as a QR code bitmap with encodeAsBitmap and saves it as a PNG
 * in the app cache. It then offers the image to other apps through a FileProvider URI and a
 * chooser.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitadosAdapter2 extends RecyclerView.Adapter<InvitadosAdapter2.Holder> {

    private int layoutResourceId;
    /**
     * One JSON object per row; getItemCount is its length, so the array must be non-null.
     */
    private JSONObject[] data;
    private Activity context;
    private UserPreferences prefs;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Holds the dialog of the most recent cancellation; the server callbacks dismiss whichever
     * dialog this field holds when they run.
     */
    private ProgressDialog progress;

    public InvitadosAdapter2(JSONObject[] data, Activity context) {
        layoutResourceId = R.layout.row_invitado;
        this.data = data;
        this.context = context;
        prefs = new UserPreferences(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout parameters but not attached, because RecyclerView
        // attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final JSONObject json = data[position];
        // A missing displayed key shows as empty text, so binding goes on and the buttons always
        // act on this row's invitation, not on what a recycled holder last had.
        try {
            holder.fecha.setText(json.optString("FECHA_INGRESO"));
            holder.nombre.setText(json.optString("NOMBRE_VISITA"));
            holder.tipoVisita.setText("Tipo de visita: " + json.optString("TIPO_VISITA"));
            holder.btnBorrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until the user picks the confirming option; the "No" option
                    // is given no listener.
                    UiUtils.showAceptanceAlert(context, "ALERTA", "¿Seguro que desea cancelar esta invitacion?", "Si, cancelar invitación", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progress = UiUtils.showSendingDataDialog(context, "ENVIANDO", "Cancelando invitación, por favor espere.");
                            try {
                                // ID_VISITA is read only once the user confirms; if it is missing,
                                // the JSONException is rethrown unchecked from the dialog's click
                                // handler.
                                ServerClient.cancelarInvitacion(json.getString("ID_VISITA"), new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        progress.dismiss();
                                        // When validateResponse rejects the reply, the method
                                        // stops here and the list stays as it is.
                                        if(!ServerClient.validateResponse(context, bytes)) {
                                            return;
                                        }
                                        // The adapter never removes the row itself; rebuilding the
                                        // activity is how the list is refreshed after a
                                        // cancellation.
                                        context.recreate();
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        progress.dismiss();
                                        // A network or HTTP failure shows a generic server-error
                                        // alert once the dialog is gone.
                                        UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                                    }
                                });
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, "No", null);
                }
            });
            holder.btnCompartir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // The QR code holds only the visit ID and is requested at 200 by 200
                        // pixels.
                        Bitmap bitmap = encodeAsBitmap(json.getString("ID_VISITA"), BarcodeFormat.QR_CODE, 200, 200);

                        // Each share writes to the same images/image.png in the cache directory,
                        // so it overwrites the previous image; mkdirs leaves an existing folder as
                        // it is.
                        File imagesFolder = new File(context.getCacheDir(), "images");
                        File file = null;
                        imagesFolder.mkdirs();
                        file = new File(imagesFolder, "image.png");

                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");

                        // The authority must match a FileProvider declared for the app. If it
                        // doesn't, getUriForFile throws, the catch below prints it, and no chooser
                        // opens.
                        Uri uri = FileProvider.getUriForFile(context, "com.bigshotapps.crcc.fileprovider", file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // A chooser makes the user pick the receiving app each time instead of
                        // reusing a default.
                        context.startActivity(Intent.createChooser(shareIntent, "Compartir imagen"));

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    
    /**
     * Returns null for null contents or when the writer rejects the format. Otherwise it returns a
     * black-on-white bitmap sized by the matrix the writer produces, which can be larger than the
     * size requested.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        // With no hint the writer uses its default character set; a hint is added only when
        // guessAppropriateEncoding finds a character above 0xFF.
        Map<EncodeHintType,Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so pixel (x, y) lands at y * width + x; with width 200,
        // pixel (3, 2) is index 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set matrix bits become opaque black and clear bits opaque white, the full ARGB
                // values the ARGB_8888 bitmap below expects.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the pixel array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // UTF-8 only when some character falls outside ISO-8859-1
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // For example, "Peña" has every character at or below 0xFF and yields null, while a
            // euro sign (U+20AC) yields UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    protected class Holder extends RecyclerView.ViewHolder {
        TextView nombre;
        TextView fecha;
        TextView tipoVisita;
        ImageButton btnBorrar;
        ImageButton btnCompartir;

        /**
         * Child views are found once per holder, so binding only has to set values.
         */
        public Holder(View v) {
            super(v);
            nombre = v.findViewById(R.id.textView_nombre);
            fecha = v.findViewById(R.id.textView_fecha);
            tipoVisita = v.findViewById(R.id.textView_tipo_visita);
            btnBorrar = v.findViewById(R.id.imageButton_borrar);
            btnCompartir = v.findViewById(R.id.imageButton_compartir);
        }

    }
}
