/*
 * Exercises the CalTrackerFoodLibrary plugin's community food catalogue: library status and
 * moderator role, submitting foods, the review queue, approving and rejecting, and publishing.
 * Tests sign up with AccountTest's helpers, seed control and moderator documents straight into
 * Firestore with admin, and read stored documents back with read. A food is identified by the
 * SHA-256 hex of its JSON text, which keys communityFoods and which approved returns. Each
 * contribution instead has its own random id.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FoodLibraryTest {
  /**
   * The numbers agree with each other: 150 g at 110 per 100 g is 165 calories, and 6.67, 13.33 and
   * 3.33 times 1.5 give about 10, 20 and 5. Changing the calories to 400 breaks this, and that
   * submission is refused below.
   */
  static final String FOOD = "{\"name\":\"Dal\",\"serving\":\"1 bowl\",\"servingGrams\":150,\"calories\":165,\"p\":10,\"c\":20,\"f\":5,"
    + "\"totalSugar\":2,\"addedSugar\":null,\"preparation\":\"Boiled lentils\",\"origin\":\"ai_estimate\","
    + "\"per100g\":{\"calories\":110,\"p\":6.67,\"c\":13.33,\"f\":3.33}}";

  /**
   * 32 hex characters with the hyphens removed.
   */
  static String id() { return UUID.randomUUID().toString().replace("-", ""); }

  static String signUp(App app) throws Exception {
    return AccountTest.emailAuth(app, AccountTest.email(), "secret-1", true).getJSONObject("data").getJSONObject("user").getString("uid");
  }

  static JSONObject submit(App app, String id, String food) throws Exception {
    // Every submission carries consentVersion 2 along with the contribution id and the food text.
    return app.call("CalTrackerFoodLibrary", "submitFood", new JSONObject().put("id", id).put("food", food).put("consentVersion", 2).toString());
  }

  /** Written as an administrator would, straight into the database. */
  static void admin(String path, Object... fieldsAndValues) {
    Map<String, Object> data = new HashMap<>();
    // Arguments are read in name-value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int index = 0; index < fieldsAndValues.length; index += 2) data.put((String) fieldsAndValues[index], fieldsAndValues[index + 1]);
    FirebaseFirestore.getInstance().document(path).set(data);
  }

  static DocumentSnapshot read(String path) { return FirebaseFirestore.getInstance().document(path).get().getResult(); }

  static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Two lower-case hex digits per byte give 64 characters, the form compared with catalogue
    // revisions and communityFoods ids.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  static String code(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("code"); }

  /** Submits, checks and approves FOOD; gives its fingerprint. */
  static String approved(App app) throws Exception {
    String id = id();
    submit(app, id, FOOD);
    // A check with all three concerns false must be recorded before decideFood will approve.
    app.call("CalTrackerFoodLibrary", "recordFoodCheck", "{\"id\":\"" + id + "\",\"review\":{\"privacyConcern\":false,\"safetyConcern\":false,\"nutritionConcern\":false}}");
    assertTrue(app.call("CalTrackerFoodLibrary", "decideFood", "{\"id\":\"" + id + "\",\"decision\":\"approved\",\"referenceUrl\":\"https://fdc.example/dal\"}").getBoolean("success"));
    // The fingerprint is the hash of the exact FOOD text, so the approved food sits at
    // communityFoods/<hash>.
    return sha256(FOOD);
  }

  @Test
  public void statusFollowsControlAndRoleAndTheCatalogueAppearsOncePublished() throws Exception {
    App app = App.start();
    String uid = signUp(app);
    // Asking about an account other than the signed-in one is refused with LIBRARY_AUTH.
    assertEquals("LIBRARY_AUTH", code(app.call("CalTrackerFoodLibrary", "libraryStatus", "{\"account\":\"someone-else\"}")));
    // The control document sets the library flags and a revision, and the moderator document with
    // active true gives this user the moderator role.
    admin("communityLibrary/control", "enabled", true, "submissionsEnabled", false, "revision", "r0");
    admin("foodLibraryModerators/" + uid, "active", true);
    JSONObject status = app.call("CalTrackerFoodLibrary", "libraryStatus", "{\"account\":\"" + uid + "\"}").getJSONObject("data");
    assertTrue(status.getBoolean("enabled"));
    assertFalse(status.getBoolean("submissionsEnabled"));
    assertTrue(status.getBoolean("moderator"));
    // Nothing has been published yet, so loading the catalogue fails with LIBRARY_EMPTY.
    assertEquals("LIBRARY_EMPTY", code(app.call("CalTrackerFoodLibrary", "loadCatalogue", "{}")));

    String fingerprint = approved(app);
    JSONArray published = app.call("CalTrackerFoodLibrary", "listPublishedFoods", "{}").getJSONObject("data").getJSONArray("items");
    assertTrue(published.toString(), published.toString().contains("{\"id\":\"" + fingerprint + "\",\"name\":\"Dal\",\"active\":true"));
    app.call("CalTrackerFoodLibrary", "setFoodActive", "{\"id\":\"" + fingerprint + "\",\"active\":false}");
    assertEquals(false, read("communityFoods/" + fingerprint).getBoolean("active"));
    // With its only food inactive, publishing gives count 0 and a revision equal to the SHA-256 of
    // "[]", the empty foods list.
    assertEquals("{\"count\":0,\"revision\":\"" + sha256("[]") + "\"}", app.call("CalTrackerFoodLibrary", "publishCatalogue", "{}").getJSONObject("data").toString());
    app.call("CalTrackerFoodLibrary", "setFoodActive", "{\"id\":\"" + fingerprint + "\",\"active\":true}");
    JSONObject publish = app.call("CalTrackerFoodLibrary", "publishCatalogue", "{}").getJSONObject("data");
    JSONObject catalogue = app.call("CalTrackerFoodLibrary", "loadCatalogue", "{}").getJSONObject("data");
    assertEquals(publish.getString("revision"), catalogue.getString("revision"));
    // The revision is the SHA-256 of the foodsJson text, and publishing also writes it into the
    // control document.
    assertEquals(sha256(catalogue.getString("foodsJson")), catalogue.getString("revision"));
    assertEquals(catalogue.getString("revision"), read("communityLibrary/control").getString("revision"));
    assertEquals(fingerprint, new JSONArray(catalogue.getString("foodsJson")).getJSONObject(0).getString("id"));
  }

  @Test
  public void sharingValidatesDeduplicatesAndLimits() throws Exception {
    App app = App.start();
    String uid = signUp(app);
    String id = id();
    JSONObject accepted = submit(app, id, FOOD).getJSONObject("data");
    assertTrue(accepted.getBoolean("accepted"));
    assertFalse(accepted.getBoolean("duplicate"));
    // Resubmitting the same id answers duplicate, and the count below stays 1.
    assertTrue(submit(app, id, FOOD).getJSONObject("data").getBoolean("duplicate"));
    assertEquals("pending", read("foodContributions/" + id).getString("status"));
    assertEquals(1L, (long) read("foodContributionLimits/" + uid).getLong("count"));
    // An origin other than ai_estimate is invalid, and so are calories that disagree with per100g.
    assertEquals("LIBRARY_INVALID", code(submit(app, id(), FOOD.replace("ai_estimate", "manual"))));
    assertEquals("LIBRARY_INVALID", code(submit(app, id(), FOOD.replace("\"calories\":165", "\"calories\":400"))));
    // With the first accepted food, these nine make ten counted submissions; the duplicate and the
    // two invalid ones were not counted. The eleventh hits LIBRARY_LIMIT.
    for (int count = 2; count <= 10; count++) assertTrue(submit(app, id(), FOOD).getBoolean("success"));
    assertEquals("LIBRARY_LIMIT", code(submit(app, id(), FOOD)));
  }

  @Test
  public void reviewsPageByIdAndApprovalNeedsACleanCheckAndAReference() throws Exception {
    App app = App.start();
    signUp(app);
    // 31 pending contributions with random ids and distinct fingerprints, one more than a page.
    for (int count = 0; count < 31; count++) admin("foodContributions/" + id(), "status", "pending", "food", new HashMap<>(), "fingerprint", sha256("x" + count));
    JSONObject page = app.call("CalTrackerFoodLibrary", "listFoodReviews", "{}").getJSONObject("data");
    // A page holds 30 items. hasMore and a cursor equal to the last id let the next page continue
    // strictly after it in id order.
    assertEquals(30, page.getJSONArray("items").length());
    assertTrue(page.getBoolean("hasMore"));
    String cursor = page.getString("cursor");
    assertEquals(cursor, page.getJSONArray("items").getJSONObject(29).getString("id"));
    JSONObject next = app.call("CalTrackerFoodLibrary", "listFoodReviews", "{\"cursor\":\"" + cursor + "\"}").getJSONObject("data");
    assertTrue(next.getJSONArray("items").getJSONObject(0).getString("id").compareTo(cursor) > 0);

    String id = id();
    submit(app, id, FOOD);
    String approve = "{\"id\":\"" + id + "\",\"decision\":\"approved\",\"referenceUrl\":\"https://fdc.example/dal\"}";
    // Approval fails before any check. Recording a check moves the status to checked, but a safety
    // concern still blocks approval.
    assertFalse("unchecked", app.call("CalTrackerFoodLibrary", "decideFood", approve).getBoolean("success"));
    app.call("CalTrackerFoodLibrary", "recordFoodCheck", "{\"id\":\"" + id + "\",\"review\":{\"privacyConcern\":false,\"safetyConcern\":true,\"nutritionConcern\":false}}");
    assertEquals("checked", read("foodContributions/" + id).getString("status"));
    assertFalse("a concern", app.call("CalTrackerFoodLibrary", "decideFood", approve).getBoolean("success"));
    app.call("CalTrackerFoodLibrary", "recordFoodCheck", "{\"id\":\"" + id + "\",\"review\":{\"privacyConcern\":false,\"safetyConcern\":false,\"nutritionConcern\":false}}");
    // Even after a clean check, a reference that is not https is refused.
    assertFalse("http", app.call("CalTrackerFoodLibrary", "decideFood", approve.replace("https", "http")).getBoolean("success"));
    assertTrue(app.call("CalTrackerFoodLibrary", "decideFood", approve).getBoolean("success"));
    assertEquals("approved", read("foodContributions/" + id).getString("status"));
    // The approved food is stored under the FOOD fingerprint and points back to this contribution.
    assertEquals(id, read("communityFoods/" + sha256(FOOD)).getString("contributionId"));

    String other = id();
    submit(app, other, FOOD);
    // Rejection needs neither a check nor a reference.
    assertTrue(app.call("CalTrackerFoodLibrary", "decideFood", "{\"id\":\"" + other + "\",\"decision\":\"rejected\"}").getBoolean("success"));
    assertEquals("rejected", read("foodContributions/" + other).getString("status"));
  }
}
