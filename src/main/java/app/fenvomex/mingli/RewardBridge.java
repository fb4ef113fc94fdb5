/*
 * Declares an install hook whose body is empty, so calling it has no effect.
 */
package app.fenvomex.mingli;

import android.app.Activity;
import android.webkit.WebView;

final class RewardBridge {
  static void install(Activity activity, WebView view) { }
}
