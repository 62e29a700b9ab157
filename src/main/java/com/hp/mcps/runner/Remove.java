/*
 * Event typed "Remove" whose submit comment is REMOVE; main builds one stamped with the current
 * time and calls logEvent on it.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class Remove extends AbstractEvent {

  public Remove(long now) throws Exception {
    super(now);
    eventType = "Remove";
  }

  String submitDataComment() {
    return "REMOVE";
  }

  public static void main(String[] args) throws Exception {
		Remove rem = new Remove(new Date().getTime());
		rem.logEvent();
  }
}
