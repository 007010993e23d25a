/*
 * Loads the app's bundled typefaces from the fonts/ folder of the assets, one static method per
 * face, each using the caller's AssetManager. Every call runs Typeface.createFromAsset again, so
 * nothing here keeps a loaded Typeface between calls. A file missing from assets makes
 * createFromAsset throw rather than return null.
 */
package com.alvivo.android.crcc.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class AppFonts {
    public static Typeface getBorisBlack(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/BorisBlackBloxx.ttf");
    }

    public static Typeface getGaramondBold(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/Garamond-bold.ttf");
    }

    public static Typeface getRaleway(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/Raleway-Regular.ttf");
    }

    public static Typeface getRalewayLight(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/Raleway-Light.ttf");
    }

    public static Typeface getRalewayBold(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/Raleway-Bold.ttf");
    }

    public static Typeface getRalewayExtraBold(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/Raleway-ExtraBold.ttf");
    }

    public static Typeface getSourceSansBlack(AssetManager manager){
        // The .otf faces load through the same call as the .ttf ones above.
        return Typeface.createFromAsset(manager, "fonts/SourceSansPro-Black.otf");
    }

    public static Typeface getSourceSansBold(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/SourceSansPro-Bold.otf");
    }

    public static Typeface getSourceSansRegular(AssetManager manager){
        return Typeface.createFromAsset(manager, "fonts/SourceSansPro-Regular.otf");
    }
}
