/*
 * Holds one message as values fixed at construction: text, sender, date, message ID, file URL, and
 * read and has-image flags kept as ints. Only the date can change afterwards, through setFecha.
 */
package com.alvivo.android.crcc.adapters;

public class Mensaje {
    private String usuario;
    private String mensaje;
    private String fecha;
    private String mensajeId;
    private String fileURL;
    private int leido;
    private int contieneImagen;

    /**
     * The message text comes before the user here, the reverse of the field order, so callers must
     * pass them in this order.
     */
    public Mensaje(String mensaje, String usuario, String fecha, int leido, String mensajeId, String fileURL, int contieneImagen) {
        this.mensaje = mensaje;
        this.usuario = usuario;
        this.fecha = fecha;
        this.leido = leido;
        this.mensajeId = mensajeId;
        this.contieneImagen = contieneImagen;
        this.fileURL = fileURL;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getFileURL() {
        return fileURL;
    }

    public int getContieneImagen() {
        return contieneImagen;
    }

    public String getMensajeId() {
        return mensajeId;
    }

    public int getLeido() {
        return leido;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
}
