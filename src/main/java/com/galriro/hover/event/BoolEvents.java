/*
 * Static bus for Boolean values: publish drops null before it reaches the subject, and subscribers
 * see only values published after they subscribe.
 */
package com.galriro.hover.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class BoolEvents {

  private static final PublishSubject<Boolean> subject = PublishSubject.create();

  public static void publish(Boolean value) {
    if (value != null) {
      subject.onNext(value);
    }
  }

  public static Observable<Boolean> asObservable() {
    return subject;
  }

}
