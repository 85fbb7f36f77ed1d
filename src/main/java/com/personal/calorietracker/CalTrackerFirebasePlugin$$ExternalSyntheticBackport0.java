/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.personal.calorietracker;

public final class CalTrackerFirebasePlugin$$ExternalSyntheticBackport0 {
}
