package com.galriro.hover.event;

import com.galriro.hover.domain.Media;

import io.reactivex.f_2;

public class MediaEvents {

  private static final io.reactivex.h.a_2<Media> subject = io.reactivex.h.a_2.h();

  public static void publish(Media value) {
    // Null values are dropped here, so subscribers never receive null.
    if (value != null) {
      subject.a_(value);
    }
  }

  public static f_2<Media> asObservable() {
    return subject;
  }

}
