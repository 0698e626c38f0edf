/*
 * Static bus for Media objects: publish drops null, and asObservable hands out the live subject,
 * so late subscribers miss earlier items.
 */
package com.galriro.hover.event;

import com.galriro.hover.domain.Media;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class MediaEvents {

  private static final PublishSubject<Media> subject = PublishSubject.create();

  public static void publish(Media value) {
    if (value != null) {
      subject.onNext(value);
    }
  }

  public static Observable<Media> asObservable() {
    return subject;
  }

}
