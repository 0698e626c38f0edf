package com.galriro.hover.event;

import io.reactivex.f_2;

public class BoolEvents {

  private static final io.reactivex.h.a_2<Boolean> subject = io.reactivex.h.a_2.h();

  public static void publish(Boolean value) {
    // Null values are dropped and never reach subscribers.
    if (value != null) {
      subject.a_(value);
    }
  }

  public static f_2<Boolean> asObservable() {
    return subject;
  }

}
