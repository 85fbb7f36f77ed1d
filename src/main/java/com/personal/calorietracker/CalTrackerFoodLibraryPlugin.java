/*
 * Bridges the web app to Firestore for a shared food library. Signed-in users submit AI-estimated
 * foods, moderators check, approve and toggle them, and the approved set is published as one JSON
 * catalogue that clients load. Every plugin method first calls user, which rejects the call when
 * nobody is signed in or the given account differs from the signed-in one. Submissions pass
 * validate, are fingerprinted with hash and written in a transaction that also updates per-user
 * and global daily counters. Approval copies a contribution into communityFoods keyed by its
 * fingerprint, and publishCatalogue later re-validates the active foods and stores the serialized
 * list with its hash as the revision.
 */
package com.personal.calorietracker;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CalTrackerFoodLibrary")
public class CalTrackerFoodLibraryPlugin extends Plugin {
    private FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }

    /**
     * Returns the signed-in user, or rejects the call with LIBRARY_AUTH and returns null, so
     * callers must stop on null. An omitted account option is accepted, but a given one must equal
     * the user's uid, so a call made for another account is refused.
     */
    private FirebaseUser user(PluginCall call) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String error = user == null ? "Sign in to use the community library." : "The account changed.";
        if (user != null) {
            String account = call.getString("account");
            if (account == null || account.equals(user.getUid())) return user;
        }
        call.reject(error, "LIBRARY_AUTH");
        return null;
    }

    /**
     * Recursively turns a JSONObject into a map Firestore can store, replacing JSONObject.NULL
     * with Java null so null sugar fields are kept as null; other values are stored as get returns
     * them.
     */
    private Map<String, Object> map(JSONObject source) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value == JSONObject.NULL) value = null;
            else if (value instanceof JSONObject) value = map((JSONObject) value);
            result.put(key, value);
        }
        return result;
    }

    /**
     * Throws on any food that breaks the expected shape, and callers treat any exception as
     * invalid input.
     */
    private void validate(JSONObject food) throws Exception {
        // The object must have exactly these twelve keys: unknown keys fail in the loop, and the
        // length check then catches missing ones.
        Set<String> fields = new HashSet<>(Arrays.asList("name", "serving", "servingGrams", "calories", "p", "c", "f", "totalSugar", "addedSugar", "preparation", "origin", "per100g"));
        Iterator<String> keys = food.keys();
        while (keys.hasNext()) if (!fields.contains(keys.next())) throw new Exception("Unexpected food field");
        if (food.length() != fields.size()) throw new Exception("Incomplete food");
        for (String field : new String[]{"name", "serving", "preparation"}) {
            Object value = food.get(field);
            // Names and servings allow 100 characters and preparation 2000; non-strings and blank
            // strings fail.
            int maximum = field.equals("preparation") ? 2000 : 100;
            if (!(value instanceof String) || ((String) value).trim().isEmpty() || ((String) value).length() > maximum) throw new Exception("Invalid food description");
        }
        if (!"ai_estimate".equals(food.getString("origin"))) throw new Exception("Only AI food estimates are accepted");
        for (String field : new String[]{"servingGrams", "calories", "p", "c", "f"}) {
            Object value = food.get(field);
            // Calories may reach 5000 and the other amounts 2000; negatives, NaN and infinities
            // fail.
            int maximum = field.equals("calories") ? 5000 : 2000;
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() < 0 || ((Number) value).doubleValue() > maximum) throw new Exception("Invalid nutrition");
        }
        double grams = food.getDouble("servingGrams"), protein = food.getDouble("p"), carbohydrate = food.getDouble("c"), fat = food.getDouble("f");
        // Calories must roughly match 4/4/9 kcal per gram of protein, carbohydrate and fat.
        // Example: 200 g with p 10, c 30, f 5 gives 205 kcal, so stated calories must fall within
        // max(40, 51.25) of it, 153.75 to 256.25, and the 45 g of macros must not exceed 210 g.
        double macroCalories = protein * 4 + carbohydrate * 4 + fat * 9;
        if (grams < 1 || protein + carbohydrate + fat > grams * 1.05 || Math.abs(food.getDouble("calories") - macroCalories) > Math.max(40, macroCalories * .25)) throw new Exception("Inconsistent serving nutrition");
        // Sugars may be null; when present each must lie between 0 and the carbohydrate grams, and
        // added sugar may not exceed total sugar.
        for (String field : new String[]{"totalSugar", "addedSugar"}) if (!food.isNull(field)) {
            Object value = food.get(field);
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() < 0 || ((Number) value).doubleValue() > carbohydrate) throw new Exception("Invalid sugar");
        }
        if (!food.isNull("addedSugar") && !food.isNull("totalSugar") && food.getDouble("addedSugar") > food.getDouble("totalSugar")) throw new Exception("Invalid sugar");
        // per100g must hold exactly calories, p, c and f, each within 0.11 of the serving value
        // scaled to 100 g; for example 210 kcal in 200 g needs 104.89 to 105.11.
        JSONObject normal = food.getJSONObject("per100g");
        if (normal.length() != 4) throw new Exception("Invalid normalized nutrition");
        for (String field : new String[]{"calories", "p", "c", "f"}) {
            Object value = normal.get(field);
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() < 0 || Math.abs(((Number) value).doubleValue() - food.getDouble(field) * 100 / grams) > .11) throw new Exception("Invalid normalized nutrition");
        }
    }

    /**
     * Hex SHA-256 of the UTF-8 text: 32 bytes give 64 lowercase hex characters, the shape
     * decideFood and the communityFoods ids expect; & 255 formats each byte as its unsigned value.
     */
    private String hash(String source) throws Exception {
        StringBuilder result = new StringBuilder();
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        for (byte item : bytes) result.append(String.format(Locale.US, "%02x", item & 255));
        return result.toString();
    }

    @PluginMethod
    public void libraryStatus(PluginCall call) {
        FirebaseUser current = user(call);
        if (current == null) return;
        // A missing control field reads as false, and submissionsEnabled is true only when enabled
        // is true as well.
        db().document("communityLibrary/control").get().addOnSuccessListener(control -> {
            JSObject result = new JSObject();
            result.put("enabled", Boolean.TRUE.equals(control.getBoolean("enabled")));
            result.put("submissionsEnabled", Boolean.TRUE.equals(control.getBoolean("enabled")) && Boolean.TRUE.equals(control.getBoolean("submissionsEnabled")));
            result.put("revision", control.getString("revision"));
            // The moderator flag comes from foodLibraryModerators/<uid>.active; a failed lookup
            // still resolves, with moderator false.
            db().document("foodLibraryModerators/" + current.getUid()).get().addOnSuccessListener(role -> {
                result.put("moderator", Boolean.TRUE.equals(role.getBoolean("active")));
                call.resolve(result);
            }).addOnFailureListener(error -> { result.put("moderator", false); call.resolve(result); });
        }).addOnFailureListener(error -> call.reject("Community library is not connected.", "LIBRARY_CONNECT"));
    }

    @PluginMethod
    public void loadCatalogue(PluginCall call) {
        if (user(call) == null) return;
        // The whole catalogue is one document holding the food list as a JSON string, written by
        // publishCatalogue together with the revision it copies into the control document.
        db().document("communityLibrary/current").get().addOnSuccessListener(document -> {
            if (!document.exists()) { call.reject("No shared foods have been published yet.", "LIBRARY_EMPTY"); return; }
            JSObject result = new JSObject();
            result.put("schema", document.getLong("schema"));
            result.put("revision", document.getString("revision"));
            result.put("foodsJson", document.getString("foodsJson"));
            call.resolve(result);
        }).addOnFailureListener(error -> call.reject("The shared catalogue could not refresh.", "LIBRARY_CONNECT"));
    }

    @PluginMethod
    public void submitFood(PluginCall call) {
        FirebaseUser current = user(call);
        if (current == null) return;
        String id = call.getString("id", ""), foodJson = call.getString("food", "");
        // The id must be 32 lowercase hex characters, the raw JSON at most 10,000 characters and
        // consentVersion exactly 2. The id names both documents written, so resubmitting the same
        // id is reported as a duplicate.
        if (!id.matches("[a-f0-9]{32}") || foodJson.length() > 10_000 || call.getInt("consentVersion", 0) != 2) { call.reject("Invalid food contribution.", "LIBRARY_INVALID"); return; }
        try {
            JSONObject food = new JSONObject(foodJson);
            validate(food);
            Map<String, Object> payload = map(food);
            // The fingerprint hashes the JSON text as sent, so the same food with reordered keys
            // or other spacing gets a different fingerprint.
            String fingerprint = hash(foodJson);
            DocumentReference contribution = db().document("foodContributions/" + id);
            DocumentReference submission = db().document("users/" + current.getUid() + "/foodSubmissions/" + id);
            DocumentReference personalLimit = db().document("foodContributionLimits/" + current.getUid());
            DocumentReference global = db().document("foodContributionLimits/global");
            // Returns true without writing when this user already has a submission with this id,
            // and false after a new write; that boolean becomes duplicate in the result.
            db().runTransaction(transaction -> {
                if (transaction.get(submission).exists()) return true;
                DocumentSnapshot personal = transaction.get(personalLimit), shared = transaction.get(global);
                long now = System.currentTimeMillis();
                // This first pass only checks: a counter blocks when its window started less than
                // 24 hours ago and already holds 10 (per user) or 200 (global). Throwing here
                // aborts the transaction before any write.
                for (DocumentSnapshot limit : new DocumentSnapshot[]{personal, shared}) {
                    Timestamp started = limit.getTimestamp("windowStartedAt");
                    Long count = limit.getLong("count");
                    int maximum = limit.getId().equals("global") ? 200 : 10;
                    if (started != null && now - started.toDate().getTime() < 86400000L && count != null && count >= maximum) throw new IllegalStateException("LIBRARY_LIMIT");
                }
                Map<String, Object> contributionData = new HashMap<>();
                contributionData.put("food", payload);
                contributionData.put("status", "pending");
                contributionData.put("consentVersion", 2);
                contributionData.put("createdAt", FieldValue.serverTimestamp());
                contributionData.put("fingerprint", fingerprint);
                transaction.set(contribution, contributionData);
                Map<String, Object> submissionData = new HashMap<>();
                submissionData.put("contributionId", id);
                submissionData.put("createdAt", FieldValue.serverTimestamp());
                transaction.set(submission, submissionData);
                // Second pass: a missing window or one at least 24 hours old restarts at 1 with a
                // server timestamp; otherwise the count goes up by one and the start is kept, so
                // count 3 started 5 hours ago becomes 4.
                for (DocumentSnapshot limit : new DocumentSnapshot[]{personal, shared}) {
                    Timestamp started = limit.getTimestamp("windowStartedAt");
                    Long count = limit.getLong("count");
                    boolean reset = started == null || now - started.toDate().getTime() >= 86400000L;
                    Map<String, Object> value = new HashMap<>();
                    value.put("windowStartedAt", reset ? FieldValue.serverTimestamp() : started);
                    value.put("count", reset || count == null ? 1L : count + 1L);
                    value.put("lastSubmittedAt", FieldValue.serverTimestamp());
                    value.put("lastContributionId", id);
                    transaction.set(limit.getReference(), value);
                }
                return false;
            }).addOnSuccessListener(duplicate -> { JSObject result = new JSObject(); result.put("accepted", true); result.put("duplicate", duplicate); call.resolve(result); }).addOnFailureListener(error -> { boolean limit = error.getMessage() != null && error.getMessage().contains("LIBRARY_LIMIT"); call.reject(limit ? "The food sharing limit has been reached." : "Your meal is saved. Food sharing can retry later.", limit ? "LIBRARY_LIMIT" : "LIBRARY_CONNECT"); });
        } catch (Exception error) { call.reject("These food details could not be shared.", "LIBRARY_INVALID"); }
    }

    @PluginMethod
    public void listFoodReviews(PluginCall call) {
        if (user(call) == null) return;
        // Fetches pages of up to 30 pending or checked contributions ordered by document id.
        reviewQuery(call).get().addOnSuccessListener(snapshot -> {
            JSArray items = new JSArray();
            for (DocumentSnapshot document : snapshot) {
                JSObject item = new JSObject();
                item.put("id", document.getId());
                item.put("food", new JSONObject((Map<String, Object>) document.get("food")));
                item.put("status", document.getString("status"));
                item.put("fingerprint", document.getString("fingerprint"));
                Map<String, Object> review = (Map<String, Object>) document.get("aiReview");
                if (review != null) item.put("aiReview", new JSONObject(review));
                items.put(item);
            }
            JSObject result = new JSObject();
            result.put("items", items);
            // The cursor is the last id on this page; hasMore is true whenever a full 30 came
            // back, so a final page of exactly 30 is followed by one empty page.
            result.put("cursor", snapshot.isEmpty() ? null : snapshot.getDocuments().get(snapshot.size() - 1).getId());
            result.put("hasMore", snapshot.size() == 30);
            call.resolve(result);
        }).addOnFailureListener(error -> call.reject("This account cannot review community foods.", "LIBRARY_ROLE"));
    }

    /**
     * A cursor that is not 32 hex characters is ignored and the first page is returned.
     */
    private Query reviewQuery(PluginCall call) {
        Query query = db().collection("foodContributions").whereIn("status", Arrays.asList("pending", "checked")).orderBy(FieldPath.documentId()).limit(30);
        String cursor = call.getString("cursor");
        return cursor != null && cursor.matches("[a-f0-9]{32}") ? query.startAfter(cursor) : query;
    }

    @PluginMethod
    public void recordFoodCheck(PluginCall call) {
        if (user(call) == null) return;
        String id = call.getString("id", ""); JSObject review = call.getObject("review");
        if (!id.matches("[a-f0-9]{32}") || review == null) { call.reject("Invalid review."); return; }
        // The review map gains a server checkedAt and the status moves to checked; the update
        // fails when the contribution document does not exist.
        try { Map<String, Object> value = map(review); value.put("checkedAt", FieldValue.serverTimestamp());
            db().document("foodContributions/" + id).update("aiReview", value, "status", "checked").addOnSuccessListener(done -> call.resolve()).addOnFailureListener(error -> call.reject("AI check could not be saved.")); }
        catch (Exception error) { call.reject("Invalid AI check."); }
    }

    @PluginMethod
    public void decideFood(PluginCall call) {
        if (user(call) == null) return;
        String id = call.getString("id", ""), decision = call.getString("decision", ""), reference = call.getString("referenceUrl", "");
        // Only approved or rejected are allowed; approval also needs an https reference of at most
        // 500 characters, while a rejection ignores the URL.
        if (!id.matches("[a-f0-9]{32}") || !Arrays.asList("approved", "rejected").contains(decision) || (decision.equals("approved") && (!reference.startsWith("https://") || reference.length() > 500))) { call.reject("Approval needs a trusted reference URL."); return; }
        DocumentReference source = db().document("foodContributions/" + id);
        // The stored fingerprint must be 64 hex characters, which also rejects a contribution that
        // does not exist.
        db().runTransaction(transaction -> { DocumentSnapshot snapshot = transaction.get(source); String fingerprint = snapshot.getString("fingerprint"); if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")) throw new IllegalStateException("Invalid contribution");
            // Approval needs status checked and all three AI concerns explicitly false, so a
            // missing or null flag counts as a concern. The food goes to communityFoods under its
            // fingerprint, so a later approval of an identical submission replaces that document.
            if (decision.equals("approved")) { Map review = (Map) snapshot.get("aiReview"); if (!"checked".equals(snapshot.getString("status")) || review == null || !Boolean.FALSE.equals(review.get("privacyConcern")) || !Boolean.FALSE.equals(review.get("safetyConcern")) || !Boolean.FALSE.equals(review.get("nutritionConcern"))) throw new IllegalStateException("A clear AI check is required before approval"); Map<String, Object> liveFood = new HashMap<>(); liveFood.put("active", true); liveFood.put("food", snapshot.get("food")); liveFood.put("referenceUrl", reference); liveFood.put("reviewedAt", FieldValue.serverTimestamp()); liveFood.put("contributionId", id); transaction.set(db().document("communityFoods/" + fingerprint), liveFood); }
            // Both decisions stamp status and reviewedAt on the contribution; a rejection writes
            // nothing else.
            transaction.update(source, "status", decision, "reviewedAt", FieldValue.serverTimestamp()); return true;
        }).addOnSuccessListener(done -> call.resolve()).addOnFailureListener(error -> call.reject("The review was not saved. Check the AI result and your reviewer access."));
    }

    @PluginMethod
    public void listPublishedFoods(PluginCall call) {
        if (user(call) == null) return;
        Query query = db().collection("communityFoods").orderBy(FieldPath.documentId()).limit(30);
        String cursor = call.getString("cursor");
        // Published ids are fingerprints, so this cursor must be 64 hex characters and any other
        // value restarts at the first page; paging and hasMore follow listFoodReviews.
        if (cursor != null && cursor.matches("[a-f0-9]{64}")) query = query.startAfter(cursor);
        query.get().addOnSuccessListener(snapshot -> { JSArray items = new JSArray(); for (DocumentSnapshot document : snapshot) { JSObject item = new JSObject(); item.put("id", document.getId()); item.put("name", ((Map<String, Object>) document.get("food")).get("name")); item.put("active", Boolean.TRUE.equals(document.getBoolean("active"))); item.put("referenceUrl", document.getString("referenceUrl")); items.put(item); } JSObject result = new JSObject(); result.put("items", items); result.put("cursor", snapshot.isEmpty() ? null : snapshot.getDocuments().get(snapshot.size() - 1).getId()); result.put("hasMore", snapshot.size() == 30); call.resolve(result); })
        .addOnFailureListener(error -> call.reject("This account cannot manage approved foods."));
    }

    @PluginMethod
    public void setFoodActive(PluginCall call) {
        if (user(call) == null) return;
        String id = call.getString("id", "");
        if (!id.matches("[a-f0-9]{64}")) { call.reject("Invalid food record."); return; }
        // A missing active option sets the food inactive.
        db().document("communityFoods/" + id).update("active", Boolean.TRUE.equals(call.getBoolean("active", false)))
                .addOnSuccessListener(done -> call.resolve())
                .addOnFailureListener(error -> call.reject("The approved food could not be updated."));
    }

    @PluginMethod
    public void publishCatalogue(PluginCall call) {
        if (user(call) == null) return;
        // Fetching 501 lets the size check tell more than 500 active foods apart from exactly 500.
        db().collection("communityFoods").whereEqualTo("active", true).limit(501).get().addOnSuccessListener(snapshot -> {
            if (snapshot.size() > 500) { call.reject("The beta catalogue limit is reached. Expand its storage before publishing."); return; }
            try { JSONArray foods = new JSONArray();
                // Each stored food is validated again; one failure throws to the catch, so nothing
                // is written.
                for (DocumentSnapshot document : snapshot) { JSONObject food = new JSONObject((Map<String, Object>) document.get("food")); validate(food); JSONObject entry = new JSONObject(); entry.put("id", document.getId()); entry.put("food", food); entry.put("referenceUrl", document.getString("referenceUrl")); foods.put(entry); }
                String serialized = foods.toString();
                // The serialized list is capped at 800,000 UTF-8 bytes, below Firestore's
                // per-document size limit.
                if (serialized.getBytes(StandardCharsets.UTF_8).length > 800_000) { call.reject("The shared catalogue is too large to publish safely."); return; }
                // The revision is the hash of the exact text stored, so any change to that text
                // yields a new revision.
                String revision = hash(serialized); Map<String, Object> current = new HashMap<>(); current.put("schema", 1); current.put("revision", revision); current.put("foodsJson", serialized); current.put("publishedAt", FieldValue.serverTimestamp());
                // The batch writes the catalogue and the control revision together, committing
                // both or neither.
                WriteBatch batch = db().batch(); batch.set(db().document("communityLibrary/current"), current); batch.update(db().document("communityLibrary/control"), "revision", revision);
                batch.commit().addOnSuccessListener(done -> { JSObject result = new JSObject(); result.put("count", snapshot.size()); result.put("revision", revision); call.resolve(result); }).addOnFailureListener(error -> call.reject("Approved foods are saved, but publication failed. Retry Publish approved foods."));
            } catch (Exception error) { call.reject("A reviewed food failed validation. Nothing was published."); } })
        .addOnFailureListener(error -> call.reject("This account cannot publish the shared catalogue."));
    }
}
