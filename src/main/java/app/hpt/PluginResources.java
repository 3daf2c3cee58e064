package app.hpt;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public class PluginResources {
    private String pluginPath = null;
    private String pluginName = "";

    public String getName() {
        return ((hasPluginPath() && pluginName != null) ? pluginName : "");
    }

    public boolean hasPluginPath() {
        return (pluginPath != null && !pluginPath.isEmpty());
    }

    // Loads a graphical resource image as a Bitmap from the plugin resources directory
    // Returns null on failure
    public Bitmap loadBitmap(String relPath) {
        if (!hasPluginPath()) return null;

        try {
            File resFile = new File(pluginPath, relPath);
            if (resFile.exists() && resFile.canRead()) {
                Log.v("HptPlugin", "Loading graphics file '" + relPath + "' as a Bitmap");
                String fullPath = resFile.getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                return BitmapFactory.decodeFile(fullPath, options);
            }
        } catch (Exception ex) {
            Log.w("HptPlugin", "Exception when loading graphics file '" + relPath + "' as a Bitmap: " + ex.toString());
        }
        return null;
    }

    // Loads a graphical resource image as a BitmapDrawable from the plugin resources directory
    // Returns null on failure
    public BitmapDrawable loadDrawable(Resources res, String relPath) {
        if (!hasPluginPath()) return null;

        try {
            File resFile = new File(pluginPath, relPath);
            if (resFile.exists() && resFile.canRead()) {
                Log.v("HptPlugin", "Loading graphics file '" + relPath + "' as a BitmapDrawable");
                String fullPath = resFile.getAbsolutePath();
                return new BitmapDrawable(res, fullPath);
            }
        } catch (Exception ex) {
            Log.w("HptPlugin", "Exception when loading graphics file '" + relPath + "' as a BitmapDrawable: " + ex.toString());
        }
        return null;
    }

    // Loads a graphical resource image from the plugin resources directory into an ImageView
    // Returns TRUE on success
    public boolean loadImage(ImageView view, String relPath) {
        Bitmap bm = loadBitmap(relPath);
        if (bm == null) return false;
        try {
            view.setImageBitmap(bm);
            return true;
        } catch (Exception ex) {
            Log.w("HptPlugin", "Exception when setting ImageView for graphics file '" + relPath + "': " + ex.toString());
        }
        return false;
    }

    // Reads any plugin-related parameters off the intent that launched this app
    public void applyLaunchIntent(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String path = extras.getString("PluginPath", null);
        if (path == null || path.isEmpty()) return;
        pluginPath = path;
        pluginName = extras.getString("PluginName", pluginName);      // Optional
        Log.i("HptPlugin", "Launched by another app that specified '" + pluginName + "' plug-in resources in: " + path);
    }

    // Told when a screen changes its overlay layout; plug-in resources are files, so nothing is reloaded
    public void signal() {
    }
}
