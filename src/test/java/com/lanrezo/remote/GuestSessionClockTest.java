/*
 * Checks GuestSessionClock's idle rule with explicit millisecond times: a touch inside the window
 * extends it, a touch after it ends the session for good, and a time before the last activity is
 * inactive.
 */
package com.lanrezo.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuestSessionClockTest {
  @Test
  public void touchAfterTimeoutEndsTheSessionInsteadOfExtendingIt() {
    GuestSessionClock clock = new GuestSessionClock(1000);
    clock.begin(0);
    assertTrue(clock.touch(999));
    // 1999 is a full 1000 ms after the touch at 999, so the session ends here.
    assertFalse(clock.touch(1999));
    assertFalse(clock.active(1999));
    assertFalse(clock.touch(2000));
  }

  @Test
  public void timeBeforeLastActivityIsInactive() {
    GuestSessionClock clock = new GuestSessionClock();
    clock.begin(500);
    assertFalse(clock.active(499));
    assertTrue(clock.active(500 + GuestSessionClock.DEFAULT_IDLE_MS - 1));
  }
}
