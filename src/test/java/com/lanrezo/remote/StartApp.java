package com.lanrezo.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanrezo.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with both stub servers:
 * mvn -q test -Dtest=StartApp -Dqr='<link>'. Prints the texts on the guest screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Stubs.start();
    String link = System.getProperty("qr", "lanrezo://venue/9f3c2a7b1d4e6f80?zone=terasa&table=4");
    MainActivity app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    // A table link waits for the visit answer; other links are answered at once.
    for (int i = 0; i < 500 && Screen.text(app).contains("Otvaram posjet…"); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    System.out.println(Screen.text(app));
  }
}
