/*
 * Exports a journal backup as a JSON file the person places through Android's Save file window.
 * exportBackup checks the size and writes the content to a cache file named by a random UUID
 * token. It stores that token on the call in place of the content, then opens the create-document
 * picker. exportResult finds the cache file again from the token, copies it to the chosen URI on a
 * background thread and deletes it. The volatile exporting flag lets one export run at a time; it
 * is set before the picker opens and cleared when the picker fails to open, is cancelled, or the
 * copy ends.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@CapacitorPlugin(name = "CalTrackerBackup")
public class CalTrackerBackupPlugin extends Plugin {
    /**
     * Size limit of 10 × 1024 × 1024 = 10,485,760 bytes, checked on the incoming UTF-8 content and
     * again on the cache file before copying.
     */
    private static final int MAX_BACKUP_BYTES = 10 * 1024 * 1024;
    private volatile boolean exporting = false;

    /**
     * Rebuilds the cache file path from the token saved on the call, and returns null when the
     * token is absent or is not 36 characters of lowercase hex digits and hyphens.
     */
    private File pendingFile(PluginCall call) {
        String token = call.getString("exportToken", "");
        // Only UUID-shaped tokens are accepted, so the path stays inside the cache directory.
        if (!token.matches("[a-f0-9-]{36}")) return null;
        return new File(getContext().getCacheDir(), "journal-export-" + token + ".json");
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        if (exporting) {
            call.reject("An export is already open. Finish or cancel it first.");
            return;
        }
        String content = call.getString("content", "");
        // Each character other than a letter, digit, dot, underscore or hyphen becomes a hyphen,
        // so "my backup!.json" becomes "my-backup-.json".
        String requested = call.getString("filename", "poshansense-backup.json").replaceAll("[^A-Za-z0-9._-]", "-");
        // The limit counts UTF-8 bytes, not characters; below 2 bytes is rejected, so the shortest
        // accepted content is something like "{}".
        int bytes = content.getBytes(StandardCharsets.UTF_8).length;
        if (bytes < 2 || bytes > MAX_BACKUP_BYTES) {
            call.reject("Backup must be between 2 bytes and 10 MB.");
            return;
        }
        // ".json" is added only when missing: "notes" becomes "notes.json".
        String filename = requested.endsWith(".json") ? requested : requested + ".json";
        String token = UUID.randomUUID().toString();
        File pending = new File(getContext().getCacheDir(), "journal-export-" + token + ".json");
        try (FileOutputStream out = new FileOutputStream(pending)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            pending.delete();
            call.reject("Could not prepare the backup. Your journal is unchanged.", error);
            return;
        }
        // Drops the content from the call data and leaves the token as the only link exportResult
        // has to the cache file.
        call.getData().remove("content");
        call.getData().put("exportToken", token);
        // Set only after the file is written, so a failed write never marks an export as open.
        exporting = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // The picker is launched on the main thread; if that throws, the flag is cleared and the
        // cache file removed so a new export can start.
        getBridge().executeOnMainThread(() -> {
            try {
                startActivityForResult(call, intent, "exportResult");
            } catch (Exception error) {
                exporting = false;
                if (pending.exists()) pending.delete();
                call.reject("Android could not open the Save file window.", error);
            }
        });
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        File pending = pendingFile(call);
        // A cancel or a missing result URI resolves with saved false rather than rejecting, and
        // the cache file is deleted.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            exporting = false;
            if (pending != null && pending.exists()) pending.delete();
            JSObject cancelled = new JSObject();
            cancelled.put("saved", false);
            call.resolve(cancelled);
            return;
        }
        Uri destination = result.getData().getData();
        // The copy runs on the bridge's background executor; mode "wt" truncates the destination
        // so a longer existing file keeps no trailing bytes.
        getBridge().execute(() -> {
            try {
                // Re-checks the cache file because it may be gone or the token may not resolve;
                // the same 2-byte to 10 MiB bounds apply.
                if (pending == null || !pending.isFile() || pending.length() < 2 || pending.length() > MAX_BACKUP_BYTES) {
                    throw new IllegalStateException("Temporary export is unavailable. Export again; the journal is unchanged.");
                }
                try (FileInputStream input = new FileInputStream(pending);
                     OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IllegalStateException("No writable destination was returned.");
                    // Copies in 8 KiB chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    output.flush();
                }
                JSObject saved = new JSObject();
                saved.put("saved", true);
                call.resolve(saved);
            } catch (Exception error) {
                call.reject("The backup file could not be saved. Your journal is unchanged; please retry.", error);
            } finally {
                exporting = false;
                if (pending != null) pending.delete();
            }
        });
    }
}
