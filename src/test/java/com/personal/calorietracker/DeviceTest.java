/*
 * Checks the plugins that hand work to another app and wait for its result. CalTrackerBackup
 * writes JSON to the place the Save-file window returns, and CalTrackerCamera reads back the photo
 * a camera app wrote. Each call is posted and settled so the activity starts its intent, then
 * answered through receiveResult. A second call while one is open is refused. leftovers confirms
 * that no temporary journal-export- or meal-camera- files stay in the cache.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Jobs that hand over to another app: the Save-file window and the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  /**
   * An empty folder name means the cache directory itself. File.list returns null when the folder
   * does not exist, which counts as no leftovers.
   */
  static String[] leftovers(App app, String folder) {
    String[] names = new File(app.activity.getCacheDir(), folder).list((dir, name) -> name.startsWith("journal-export-") || name.startsWith("meal-camera-"));
    return names == null ? new String[0] : names;
  }

  @Test
  public void backupIsWrittenWhereTheSaveWindowPoints() throws Exception {
    App app = App.start();
    // This call is refused before any Save window opens, so the getNextStartedActivity below finds
    // the window for the real call.
    assertFalse(app.call("CalTrackerBackup", "exportBackup", "{\"content\":\"x\"}").getBoolean("success"));
    // The content holds a non-ASCII letter, so the byte-for-byte comparison below also checks the
    // text encoding.
    String content = "{\"journal\":\"d\u00e4l\"}";
    String call = app.post("CalTrackerBackup", "exportBackup", new JSONObject().put("content", content).put("filename", "my backup"));
    app.settle();
    assertEquals("An export is already open. Finish or cancel it first.",
      app.call("CalTrackerBackup", "exportBackup", "{\"content\":\"{}\"}").getJSONObject("error").getString("message"));
    Intent save = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("application/json", save.getType());
    // The title "my backup" comes out as "my-backup.json": the space becomes a hyphen and ".json"
    // is appended.
    assertEquals("my-backup.json", save.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = File.createTempFile("chosen", ".json");
    // The temporary file's uri stands for the document the user picked in the Save window.
    shadowOf(app.activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertTrue(app.answer(call).getJSONObject("data").getBoolean("saved"));
    assertEquals(content, Files.readString(chosen.toPath()));
    assertEquals(0, leftovers(app, "").length);

    call = app.post("CalTrackerBackup", "exportBackup", new JSONObject().put("content", content));
    app.settle();
    // Cancelled with no data intent, the call still succeeds, with saved false.
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertFalse(app.answer(call).getJSONObject("data").getBoolean("saved"));
    assertEquals(0, leftovers(app, "").length);
  }

  /** The camera app's part: a landscape JPEG written through the uri it was given, turned 90 degrees by EXIF. */
  static void camera(App app, Intent capture) throws Exception {
    File shot = File.createTempFile("shot", ".jpg");
    try (FileOutputStream out = new FileOutputStream(shot)) {
      // A 2000×1000 landscape bitmap, written as a quality-90 JPEG.
      Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
    // With the orientation set to ROTATE_90, a reader that honours EXIF sees a 1000×2000 portrait
    // image.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // Writes through the EXTRA_OUTPUT uri, as a camera app does with the uri it is handed.
    try (OutputStream out = app.activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(Files.readAllBytes(shot.toPath()));
    }
  }

  @Test
  public void mealPhotoComesBackTurnedAndScaled() throws Exception {
    App app = App.start();
    String call = app.post("CalTrackerCamera", "takePhoto", new JSONObject());
    app.settle();
    // While the first camera intent is still open, a second takePhoto is refused.
    assertEquals("The camera is already open.", app.call("CalTrackerCamera", "takePhoto", "{}").getJSONObject("error").getString("message"));
    Intent capture = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The output uri uses the app's FileProvider authority, so the camera app writes into storage
    // the app owns.
    assertEquals("com.personal.calorietracker.fileprovider", output.getAuthority());
    camera(app, capture);
    shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
    JSONObject photo = app.answer(call).getJSONObject("data");
    assertEquals("image/jpeg", photo.getString("mimeType"));
    byte[] jpeg = Base64.decode(photo.getString("data"), Base64.DEFAULT);
    Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // Worked numbers: the 2000×1000 shot turned by EXIF is 1000×2000, and 576×1152 keeps that 1:2
    // ratio with a long side of 1152.
    assertEquals(576, result.getWidth());
    assertEquals(1152, result.getHeight());
    assertEquals(0, leftovers(app, "meal-photos").length);

    call = app.post("CalTrackerCamera", "takePhoto", new JSONObject());
    app.settle();
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    // Cancelling answers success with cancelled true rather than an error.
    assertTrue(app.answer(call).getJSONObject("data").getBoolean("cancelled"));
    assertEquals(0, leftovers(app, "meal-photos").length);
  }
}
