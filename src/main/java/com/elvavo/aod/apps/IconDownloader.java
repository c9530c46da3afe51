package com.elvavo.aod.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for the "pname:<package>" URIs (Uri.fromParts("pname", packageName, null)):
 * loads the app's icon from the PackageManager and draws it to a bitmap.
 */
public class IconDownloader extends RequestHandler {
    public static final String SCHEME = "pname";

    private final PackageManager packageManager;

    public IconDownloader(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        String packageName = request.uri.getSchemeSpecificPart();
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Package not installed: " + packageName, e);
        }
        // Some drawables (e.g. a plain color) have no intrinsic size; they are drawn at 1 x 1.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
