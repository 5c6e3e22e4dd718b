// Stand-in for the TedPicker image picker, which no registry here serves: it lets the user pick
// images with the system picker and returns them as the callers read them.
package com.gun0912.tedpicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens the system image picker (ACTION_GET_CONTENT, image/*, several at once when the limit
 * allows). Each picked image is copied to a file in the app's cache, and the activity finishes
 * with RESULT_OK and EXTRA_IMAGE_URIS ("image_uris"): an ArrayList<Uri> of those files' absolute
 * paths, without a scheme (Uri.parse(file.getAbsolutePath())). The starting intent's extras
 * (such as "type") come back with the result. Fewer images than the minimum, or none, cancel.
 */
public class ImagePickerActivity extends Activity {

    public static final String EXTRA_IMAGE_URIS = "image_uris";

    private static final int REQUEST_PICK = 1;
    private static final String TAG = "ImagePickerActivity";

    private static Config config = new Config();

    public static void setConfig(Config config) {
        ImagePickerActivity.config = config == null ? new Config() : config;
    }

    public static Config getConfig() {
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config.getToolbarTitleRes() != 0) {
            setTitle(config.getToolbarTitleRes());
        }
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.getSelectionLimit() > 1);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        ArrayList<Uri> picked = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    picked.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        ArrayList<Uri> paths = new ArrayList<>();
        for (Uri uri : picked) {
            if (paths.size() >= config.getSelectionLimit()) {
                break;
            }
            File file = copyToCache(uri, paths.size());
            if (file != null) {
                paths.add(Uri.parse(file.getAbsolutePath()));
            }
        }
        if (paths.isEmpty() || paths.size() < config.getSelectionMin()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            if (getIntent().getExtras() != null) {
                result.putExtras(getIntent().getExtras());
            }
            result.putParcelableArrayListExtra(EXTRA_IMAGE_URIS, paths);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** A file: Uri is used where it is; any other is read through the ContentResolver. */
    private File copyToCache(Uri uri, int index) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        File dir = new File(getCacheDir(), "picked_images");
        dir.mkdirs();
        File file = new File(dir, "image_" + System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "cannot read " + uri + ": " + e.getMessage());
            file.delete();
            return null;
        }
    }
}
