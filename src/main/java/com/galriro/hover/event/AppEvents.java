package com.galriro.hover.event;

import io.reactivex.f_2;

/**
 * Keeps one static stream per value type, shared by the whole app. Subscribers of a type must tell
 * events apart by value, as Album2Activity does with its string cases. Unlike BoolEvents, values
 * are passed on without a null check.
 */
public class AppEvents {

  private static final io.reactivex.h.a_2<String> stringSubject = io.reactivex.h.a_2.h();
  private static final io.reactivex.h.a_2<Long> longSubject = io.reactivex.h.a_2.h();
  private static final io.reactivex.h.a_2<Integer> intSubject = io.reactivex.h.a_2.h();
  private static final io.reactivex.h.a_2<Boolean> boolSubject = io.reactivex.h.a_2.h();
  private static final io.reactivex.h.a_2<KeyValue> keyValueSubject = io.reactivex.h.a_2.h();

  public static void publishString(String value) {
    stringSubject.a_(value);
  }

  public static f_2<String> observeString() {
    return stringSubject;
  }

  public static void publishLong(Long value) {
    longSubject.a_(value);
  }

  public static f_2<Long> observeLong() {
    return longSubject;
  }

  public static void publishInt(Integer value) {
    intSubject.a_(value);
  }

  public static f_2<Integer> observeInt() {
    return intSubject;
  }

  public static void publishBool(Boolean value) {
    boolSubject.a_(value);
  }

  public static f_2<Boolean> observeBool() {
    return boolSubject;
  }

  public static void publishKeyValue(KeyValue value) {
    keyValueSubject.a_(value);
  }

  public static io.reactivex.h.a_2<KeyValue> observeKeyValue() {
    return keyValueSubject;
  }

}
