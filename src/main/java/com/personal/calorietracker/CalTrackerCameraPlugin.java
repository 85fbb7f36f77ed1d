/*
 * Takes a meal photo with the device camera app and returns it to the web layer as a base64 JPEG.
 * takePhoto creates a temp file under the cache's meal-photos folder, shares it through a
 * FileProvider URI with read and write grants, and launches the capture intent. photoResult
 * decodes that file, undoes the EXIF orientation, scales it down and re-encodes it. The
 * pendingPhoto field links the two calls: while it is non-null a second capture is refused, and
 * cleanup deletes the file and clears it after each result or failed launch.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;

@CapacitorPlugin(name = "CalTrackerCamera")
public class CalTrackerCameraPlugin extends Plugin {
    /**
     * Temp file the camera writes into, or null when no capture is in progress; it can also be
     * null in photoResult if plugin state was lost, hence the path kept on the call.
     */
    private File pendingPhoto;

    @PluginMethod
    public void takePhoto(PluginCall call) {
        if (pendingPhoto != null) {
            call.reject("The camera is already open.");
            return;
        }

        try {
            File folder = new File(getContext().getCacheDir(), "meal-photos");
            // Fails only when the folder is missing and cannot be created.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("Photo directory unavailable");
            // The camera app writes into this cache file through a FileProvider content URI.
            pendingPhoto = File.createTempFile("meal-camera-", ".jpg", folder);
            Uri output = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", pendingPhoto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The URI is set as both EXTRA_OUTPUT and ClipData so the grant flags below apply to
            // it.
            intent.setClipData(ClipData.newRawUri("Meal photo", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Saved on the call so the file can be found again if the plugin state is lost.
            call.getData().put("photoPath", pendingPhoto.getAbsolutePath());
            startActivityForResult(call, intent, "photoResult");
        } catch (Exception error) {
            // Deletes any temp file already created and clears pendingPhoto, so the next takePhoto
            // is not refused.
            cleanup();
            call.reject("Could not open the camera. Check that a camera app is installed, or choose Gallery.");
        }
    }

    @ActivityCallback
    private void photoResult(PluginCall call, ActivityResult result) {
        // With no call to answer, only the temp file is removed.
        if (call == null) {
            cleanup();
            return;
        }

        Bitmap bitmap = null;
        try {
            if (pendingPhoto == null) {
                String path = call.getString("photoPath");
                if (path != null) {
                    // The saved path is adopted only if its canonical parent is exactly the
                    // meal-photos folder and its name has the temp prefix; canonicalising resolves
                    // ".." and symlinks before the comparison.
                    File candidate = new File(path).getCanonicalFile();
                    File folder = new File(getContext().getCacheDir(), "meal-photos").getCanonicalFile();
                    if (candidate.getParentFile().equals(folder) && candidate.getName().startsWith("meal-camera-")) {
                        pendingPhoto = candidate;
                    }
                }
            }
            // Cancellation resolves with cancelled true; the finally block still deletes the file.
            if (result.getResultCode() != Activity.RESULT_OK) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            if (pendingPhoto == null || pendingPhoto.length() == 0) throw new Exception("Empty photo");

            // First pass reads only the dimensions, without allocating pixels, to choose a sample
            // size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pendingPhoto.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Invalid photo");

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / options.inSampleSize > 2304) options.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(pendingPhoto.getAbsolutePath(), options);
            if (bitmap == null) throw new Exception("Unreadable photo");

            Matrix matrix = new Matrix();
            int orientation = new ExifInterface(pendingPhoto.getAbsolutePath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Builds a matrix that undoes the EXIF rotation or mirroring; transpose and transverse
            // combine a ±90° rotation with a horizontal flip, and normal or unknown values leave
            // the identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            // Caps the longest side at 1152 px and never enlarges: a 2000×1500 bitmap gets
            // 1152/2000 = 0.576, giving about 1152×864.
            float scale = Math.min(1f, 1152f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object; the old bitmap is recycled only when a new
            // one was made.
            if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }

            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 76, encoded)) throw new Exception("Encoding failed");
            String data = Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
            // Rejects base64 text over 4 × 1024 × 1024 = 4,194,304 characters, which is about 3
            // MiB of JPEG.
            if (data.length() > 4 * 1024 * 1024) throw new Exception("Photo too large");
            call.resolve(new JSObject().put("cancelled", false).put("mimeType", "image/jpeg").put("data", data));
        } catch (Exception error) {
            call.reject("Could not prepare this photo. Please take it again or choose Gallery.");
        } finally {
            // Recycles whichever bitmap is still held and deletes the temp file after success,
            // cancel or error.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            cleanup();
        }
    }

    /**
     * Does nothing when no file is pending, so a second call after a result has no effect.
     */
    private void cleanup() {
        if (pendingPhoto != null) {
            pendingPhoto.delete();
            pendingPhoto = null;
        }
    }
}
