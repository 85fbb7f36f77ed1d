/*
 * Reads activity figures from Health Connect and returns them to the web layer as JSON, either for
 * one day or as a history of days. The two plugin methods first check the dates and, when asked,
 * request the four read permissions. They then move to the main executor, where readGranted or
 * readRangeGranted build time windows and start one asynchronous aggregate per figure through
 * readMetric. Every read, whether it succeeds, fails or is skipped for lack of permission, runs a
 * shared countdown once, and the call is resolved when that count reaches zero. Figures with no
 * data stay null instead of failing the call.
 */
package com.personal.calorietracker;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.Build;
import android.os.OutcomeReceiver;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

/**
 * The four aliases are requested and checked as a group. readMetric looks up each figure's
 * permission by its result key, so the keys and aliases must keep matching.
 */
@CapacitorPlugin(
    name = "CalTrackerHealth",
    permissions = {
        @Permission(alias = "active", strings = "android.permission.health.READ_ACTIVE_CALORIES_BURNED"),
        @Permission(alias = "total", strings = "android.permission.health.READ_TOTAL_CALORIES_BURNED"),
        @Permission(alias = "steps", strings = "android.permission.health.READ_STEPS"),
        @Permission(alias = "sleep", strings = "android.permission.health.READ_SLEEP"),
    }
)
public class CalTrackerHealthPlugin extends Plugin {
    @PluginMethod
    public void readDay(PluginCall call) {
        // API level 34 is Android 14, from which the android.health.connect classes are part of
        // the platform, so older devices are refused before any of them is touched.
        if (Build.VERSION.SDK_INT < 34) {
            call.reject("Health Connect requires Android 14 or later in this app.");
            return;
        }
        try {
            // The date is parsed here only to check it, and readGranted parses it again relying on
            // this check having passed. An empty or malformed string throws, and a future date is
            // turned into an exception, so both share one rejection.
            LocalDate requestedDate = LocalDate.parse(call.getString("date", ""));
            if (requestedDate.isAfter(LocalDate.now())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception exception) {
            call.reject("Choose today or an earlier valid date.");
            return;
        }
        boolean missingPermission = false;
        String[] aliases = new String[] { "active", "total", "steps", "sleep" };
        for (String alias : aliases) {
            // A single ungranted alias is enough to count as missing.
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                missingPermission = true;
            }
        }
        // Prompting is the default for a single day. Passing requestPermissions as false reads
        // with whatever is already granted, and readMetric then lists each ungranted figure in
        // errors.
        if (missingPermission && call.getBoolean("requestPermissions", true)) {
            requestPermissionForAliases(new String[] { "active", "total", "steps", "sleep" }, call, "permissionsReturned");
            return;
        }
        // Reads run on the main thread, where their results arrive, so the count and the answer
        // change on one thread only.
        getContext().getMainExecutor().execute(() -> readGranted(call));
    }

    // Runs after the permission dialog whatever the user chose; figures still not granted end up
    // null and listed in errors.
    @PermissionCallback
    private void permissionsReturned(PluginCall call) {
        readGranted(call);
    }

    @PluginMethod
    public void readRange(PluginCall call) {
        if (Build.VERSION.SDK_INT < 34) {
            call.reject("Health Connect requires Android 14 or later in this app.");
            return;
        }
        try {
            LocalDate start = LocalDate.parse(call.getString("start", ""));
            LocalDate end = LocalDate.parse(call.getString("end", ""));
            // The range must run forward and end no later than today. The end may be start plus
            // 366 days but not plus 367, so at most 367 days are read, counting both ends.
            if (end.isBefore(start) || end.isAfter(LocalDate.now()) || start.plusDays(366).isBefore(end)) {
                throw new IllegalArgumentException();
            }
        } catch (Exception exception) {
            call.reject("Choose a valid date range of up to 366 days.");
            return;
        }
        boolean missingPermission = false;
        String[] aliases = new String[] { "active", "total", "steps", "sleep" };
        for (String alias : aliases) {
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                missingPermission = true;
            }
        }
        // Unlike readDay, a range read prompts only when the caller asks, so trend loading can run
        // quietly with the grants already held.
        if (missingPermission && call.getBoolean("requestPermissions", false)) {
            requestPermissionForAliases(new String[] { "active", "total", "steps", "sleep" }, call, "rangePermissionsReturned");
            return;
        }
        getContext().getMainExecutor().execute(() -> readRangeGranted(call));
    }

    @PermissionCallback
    private void rangePermissionsReturned(PluginCall call) {
        readRangeGranted(call);
    }

    // Builds three windows for the requested day and starts six reads into one shared result; the
    // call is resolved from the countdown, not from this method.
    private void readGranted(PluginCall call) {
        HealthConnectManager healthManager =
            getContext().getSystemService(HealthConnectManager.class);
        if (healthManager == null) {
            call.reject("Health Connect is unavailable.");
            return;
        }
        LocalDate requestedDate = LocalDate.parse(call.getString("date", ""));
        ZoneId zone = ZoneId.systemDefault();
        TimeInstantRangeFilter dayRange = range(
            requestedDate.atStartOfDay(zone).toInstant(),
            requestedDate.plusDays(1).atStartOfDay(zone).toInstant()
        );
        // Sleep is counted from noon the day before until noon on the day, so a night that starts
        // before midnight is credited to the morning it ends on.
        TimeInstantRangeFilter sleepRange = range(
            requestedDate.minusDays(1).atTime(12, 0).atZone(zone).toInstant(),
            requestedDate.atTime(12, 0).atZone(zone).toInstant()
        );
        // Covers seven calendar days ending with the requested one; readMetric divides both week
        // totals by 7 to give daily averages.
        TimeInstantRangeFilter weekRange = range(
            requestedDate.minusDays(6).atStartOfDay(zone).toInstant(),
            requestedDate.plusDays(1).atStartOfDay(zone).toInstant()
        );
        JSObject result = new JSObject();
        JSArray errors = new JSArray();
        // Held in a one-element array so the lambda below can decrement it. The 6 matches the six
        // readMetric calls at the end and must change with them, or the call resolves early or
        // never.
        int[] pendingReads = new int[] { 6 };
        // Becomes true when at least one of the four permissions is granted, not only when all
        // are.
        boolean connected = false;
        String[] aliases = new String[] { "active", "total", "steps", "sleep" };
        for (String alias : aliases) {
            if (getPermissionState(alias) == PermissionState.GRANTED) {
                connected = true;
            }
        }
        result.put("connected", connected);
        result.put("syncedAt", connected ? Instant.now().toString() : JSONObject.NULL);
        result.put("errors", errors);
        final boolean isConnected = connected;
        // Every path through readMetric runs this once, so the sixth run resolves the call. The
        // message is chosen at that point because only then is errors complete.
        Runnable completeOne = () -> {
            pendingReads[0] -= 1;
            if (pendingReads[0] == 0) {
                result.put(
                    "message",
                    !isConnected
                        ? "Tap Connect Health Connect to allow activity readings."
                        : errors.length() > 0
                            ? "Some readings are unavailable or not permitted. Check Health Connect access and Samsung Health sharing."
                            : "Readings from Health Connect. A dash means no data was supplied."
                );
                call.resolve(result);
            }
        };
        readMetric(healthManager, dayRange, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, "active", result, errors, completeOne);
        readMetric(healthManager, dayRange, TotalCaloriesBurnedRecord.ENERGY_TOTAL, "total", result, errors, completeOne);
        readMetric(healthManager, dayRange, StepsRecord.STEPS_COUNT_TOTAL, "steps", result, errors, completeOne);
        readMetric(healthManager, sleepRange, SleepSessionRecord.SLEEP_DURATION_TOTAL, "sleep", result, errors, completeOne);
        readMetric(healthManager, weekRange, StepsRecord.STEPS_COUNT_TOTAL, "weekSteps", result, errors, completeOne);
        readMetric(healthManager, weekRange, TotalCaloriesBurnedRecord.ENERGY_TOTAL, "weekTotal", result, errors, completeOne);
    }

    private void readRangeGranted(PluginCall call) {
        HealthConnectManager healthManager =
            getContext().getSystemService(HealthConnectManager.class);
        if (healthManager == null) {
            call.reject("Health Connect is unavailable.");
            return;
        }
        int[] pendingReads = new int[1];
        LocalDate start = LocalDate.parse(call.getString("start", ""));
        LocalDate end = LocalDate.parse(call.getString("end", ""));
        ZoneId zone = ZoneId.systemDefault();
        JSObject result = new JSObject();
        JSArray history = new JSArray();
        JSArray errors = new JSArray();
        // Multiplies the inclusive day count by the four metrics: start equal to end gives 1 × 4 =
        // 4 reads, and a full 367-day range gives 1,468. The count is set before the loop because
        // readMetric's synchronous error paths call completeOne right away.
        pendingReads[0] = ((int) (ChronoUnit.DAYS.between(start, end) + 1)) * 4;
        boolean connected = false;
        String[] aliases = new String[] { "active", "total", "steps", "sleep" };
        for (String alias : aliases) {
            if (getPermissionState(alias) == PermissionState.GRANTED) {
                connected = true;
            }
        }
        result.put("connected", connected);
        result.put("history", history);
        result.put("errors", errors);
        final boolean isConnected = connected;
        Runnable completeOne = () -> {
            pendingReads[0] -= 1;
            if (pendingReads[0] == 0) {
                result.put(
                    "message",
                    !isConnected
                        ? "Connect Health Connect to read activity trends."
                        : errors.length() > 0
                            ? "Some historical readings were unavailable."
                            : "Activity trends read from Health Connect."
                );
                call.resolve(result);
            }
        };
        // Each day's item is appended in date order before its reads start, so the history order
        // holds however the results arrive; each read writes into its own day's item.
        for (LocalDate current = start; !current.isAfter(end); current = current.plusDays(1)) {
            JSObject item = new JSObject();
            item.put("date", current.toString());
            history.put(item);
            TimeInstantRangeFilter dayRange = range(
                current.atStartOfDay(zone).toInstant(),
                current.plusDays(1).atStartOfDay(zone).toInstant()
            );
            TimeInstantRangeFilter sleepRange = range(
                current.minusDays(1).atTime(12, 0).atZone(zone).toInstant(),
                current.atTime(12, 0).atZone(zone).toInstant()
            );
            readMetric(healthManager, dayRange, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, "active", item, errors, completeOne);
            readMetric(healthManager, dayRange, TotalCaloriesBurnedRecord.ENERGY_TOTAL, "total", item, errors, completeOne);
            readMetric(healthManager, dayRange, StepsRecord.STEPS_COUNT_TOTAL, "steps", item, errors, completeOne);
            readMetric(healthManager, sleepRange, SleepSessionRecord.SLEEP_DURATION_TOTAL, "sleep", item, errors, completeOne);
        }
    }

    // Clamps the end to the current instant so a window reaching past now stops at now, while the
    // start is kept as given; for example, today's noon-ending sleep window read at 9:00 ends at
    // 9:00.
    private TimeInstantRangeFilter range(Instant start, Instant end) {
        return new TimeInstantRangeFilter.Builder()
            .setStartTime(start)
            .setEndTime(end.isAfter(Instant.now()) ? Instant.now() : end)
            .build();
    }

    // Writes one aggregate figure under key in result, or adds key to errors, and in every case
    // runs completeOne once.
    private <T> void readMetric(
        HealthConnectManager healthManager,
        TimeInstantRangeFilter window,
        AggregationType<T> aggregationType,
        String key,
        JSObject result,
        JSArray errors,
        Runnable completeOne
    ) {
        // Preset to null so the key is present even when the read fails or returns nothing; a null
        // aggregate matches neither branch in onResult and so stays null.
        result.put(key, JSONObject.NULL);
        // The week keys reuse the steps and total permissions; every other key must equal a
        // permission alias.
        String permissionKey = key.equals("weekSteps") ? "steps" : key.equals("weekTotal") ? "total" : key;
        if (getPermissionState(permissionKey) != PermissionState.GRANTED) {
            errors.put(key);
            completeOne.run();
            return;
        }
        try {
            healthManager.aggregate(
                new AggregateRecordsRequest.Builder<T>(window).addAggregationType(aggregationType).build(),
                getContext().getMainExecutor(),
                new OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>() {
                    @Override
                    public void onResult(AggregateRecordsResponse<T> response) {
                        T value = response.get(aggregationType);
                        if (value instanceof Energy) {
                            // getInCalories gives small calories, so dividing by 1000 gives
                            // kilocalories: 2,150,000 becomes 2150.0. As weekTotal, a 7-day total
                            // of 14,000 kcal becomes 2000.0 per day.
                            double kilocalories = ((Energy) value).getInCalories() / 1000.0;
                            result.put(key, key.startsWith("week") ? kilocalories / 7.0 : kilocalories);
                        } else if (value instanceof Long) {
                            // The sleep total is taken as milliseconds and turned into minutes, so
                            // 27,000,000 / 60000 gives 450.0; step counts pass through unchanged,
                            // and weekSteps is then divided by 7.
                            double amount = key.equals("sleep")
                                ? ((Long) value).longValue() / 60000.0
                                : ((Long) value).doubleValue();
                            result.put(key, key.startsWith("week") ? amount / 7.0 : amount);
                        }
                        completeOne.run();
                    }

                    @Override
                    public void onError(HealthConnectException exception) {
                        // A failed read still counts toward completion so the call is resolved.
                        errors.put(key);
                        completeOne.run();
                    }
                }
            );
        } catch (Exception exception) {
            // Catches failures thrown while building or submitting the request, which would
            // otherwise leave the count short and the call unresolved.
            errors.put(key);
            completeOne.run();
        }
    }
}
