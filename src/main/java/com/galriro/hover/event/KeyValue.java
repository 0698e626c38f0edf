/*
 * Holds a string key and a value of any type, both set once in the constructor, with no setters.
 */
package com.galriro.hover.event;

public class KeyValue<T> {

  private String key;
  private T value;

  public KeyValue(String key, T value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public T getValue() {
    return value;
  }
}
