package com.renlavik.radioetnoromania;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so PendingIntents that differ in extras stay apart. */
public class IdGenerator {
  private static final AtomicInteger next = new AtomicInteger(1);

  private IdGenerator() {
  }

  public static int next() {
    return next.getAndIncrement();
  }
}
