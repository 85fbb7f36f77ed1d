// Stand-in for Firebase App Check (an outside service, not rebuilt): keeps the installed provider
// factory; see README.
package com.google.firebase.appcheck;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public class FirebaseAppCheck {
  private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();
  private PlayIntegrityAppCheckProviderFactory factory;

  public static FirebaseAppCheck getInstance() { return INSTANCE; }

  /**
   * Only stores the factory; App Check uses it to fetch tokens.
   */
  public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) { this.factory = factory; }
}
