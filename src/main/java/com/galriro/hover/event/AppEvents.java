/*
 * Process-wide event buses, with one static PublishSubject per value type. Publishers call the
 * publish methods from anywhere, and subscribers get only values published after they subscribe.
 * No null check is made before onNext.
 */
package com.galriro.hover.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class AppEvents {

  private static final PublishSubject<String> stringSubject = PublishSubject.create();
  private static final PublishSubject<Long> longSubject = PublishSubject.create();
  private static final PublishSubject<Integer> intSubject = PublishSubject.create();
  private static final PublishSubject<Boolean> boolSubject = PublishSubject.create();
  /**
   * Declared with the raw KeyValue type, so value types are not checked.
   */
  private static final PublishSubject<KeyValue> keyValueSubject = PublishSubject.create();

  public static void publishString(String value) {
    stringSubject.onNext(value);
  }

  public static Observable<String> observeString() {
    return stringSubject;
  }

  public static void publishLong(Long value) {
    longSubject.onNext(value);
  }

  public static Observable<Long> observeLong() {
    return longSubject;
  }

  public static void publishInt(Integer value) {
    intSubject.onNext(value);
  }

  public static Observable<Integer> observeInt() {
    return intSubject;
  }

  public static void publishBool(Boolean value) {
    boolSubject.onNext(value);
  }

  public static Observable<Boolean> observeBool() {
    return boolSubject;
  }

  public static void publishKeyValue(KeyValue value) {
    keyValueSubject.onNext(value);
  }

  /**
   * Returns the subject itself rather than an Observable, so holders can also push values into it.
   */
  public static PublishSubject<KeyValue> observeKeyValue() {
    return keyValueSubject;
  }

}
