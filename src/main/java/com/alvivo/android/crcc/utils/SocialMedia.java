/*
 * Shares a message and link through one social app. Each public method passes a fixed package name
 * to share and ignores its image argument.
 */
package com.alvivo.android.crcc.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public class SocialMedia {

    public static void shareOnFB(String url, Bitmap image, String message, Activity context) {
        share("com.facebook.katana", url, message, context);
    }

    public static void shareOnWA(String url, Bitmap image, String message, Activity context) {
        share("com.whatsapp", url, message, context);
    }

    public static void shareOnTW(String url, Bitmap image, String message, Activity context) {
        share("com.twitter.android", url, message, context);
    }

    // Sends the message and the url to the network's app, or to any app that shares text when
    // that one is not installed.
    private static void share(String appPackage, String url, String message, Activity context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Without a message the text is just the url; otherwise it is the message, a space, then
        // the url.
        intent.putExtra(Intent.EXTRA_TEXT, message == null || message.isEmpty() ? url : message + " " + url);
        intent.setPackage(appPackage);

        // resolveActivity returns null when nothing installed handles a text send in that package.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
            intent = Intent.createChooser(intent, "Compartir");
        }
        context.startActivity(intent);
    }
}
