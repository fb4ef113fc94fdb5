package app.fenvomex.mingli;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on its host here, Robolectric, and prints the URL that its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = activity.findViewById(android.R.id.content);
    WebView view = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    System.out.println("MainActivity loaded " + shadowOf(view).getLastLoadedUrl());
  }
}
