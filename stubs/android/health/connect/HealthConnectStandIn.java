// Stand-in for the device's Health Connect service (a device service, not rebuilt; Robolectric
// registers no "healthconnect" service): supplies the HealthConnectManager and answers aggregate()
// with the sum of the readings put in that fall inside the requested window, on the given executor.
// The start and the tests install it as the OS would; see README.
package android.health.connect;

import android.app.SystemServiceRegistry;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.units.Energy;
import android.os.OutcomeReceiver;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class HealthConnectStandIn extends HealthConnectManager {
  private static final List<Object[]> READINGS = new CopyOnWriteArrayList<>();

  private HealthConnectStandIn() { super(null, null); }

  /** Registers the manager under Context.getSystemService(HealthConnectManager.class). */
  public static void install() throws ReflectiveOperationException {
    Field initializing = SystemServiceRegistry.class.getDeclaredField("sInitializing");
    initializing.setAccessible(true);
    initializing.set(null, true);
    try {
      SystemServiceRegistry.registerStaticService("healthconnect", HealthConnectManager.class, HealthConnectStandIn::new);
    } finally {
      initializing.set(null, false);
    }
  }

  /** A reading at one instant: an Energy for the calorie types, a Long for steps or sleep milliseconds. */
  public static void put(AggregationType<?> type, Instant at, Object value) { READINGS.add(new Object[] {type, at, value}); }

  public static void clear() { READINGS.clear(); }

  @Override
  public <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
                            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
    // Only an instant window is handled; a LocalTimeRangeFilter, which the platform also accepts,
    // fails this cast. Data origin filters are ignored here, whereas Health Connect aggregates
    // only records from the requested origins.
    TimeInstantRangeFilter window = (TimeInstantRangeFilter) request.getTimeRangeFilter();
    Map<Integer, AggregateResult<?>> results = new HashMap<>();
    for (AggregationType<T> type : request.getAggregationTypes()) {
      Double sum = null;
      for (Object[] reading : READINGS) {
        Instant at = (Instant) reading[1];
        if (reading[0] != type || at.isBefore(window.getStartTime()) || !at.isBefore(window.getEndTime())) continue;
        double value = reading[2] instanceof Energy ? ((Energy) reading[2]).getInCalories() : ((Long) reading[2]).doubleValue();
        sum = sum == null ? value : sum + value;
      }
      if (sum == null) continue;
      Object total = type.getAggregateResultClass() == Energy.class ? Energy.fromCalories(sum) : (Object) sum.longValue();
      results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total));
    }
    AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
    executor.execute(() -> callback.onResult(response));
  }
}
