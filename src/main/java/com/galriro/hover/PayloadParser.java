/*
 * Reads float values from a raw byte payload into a reused 40-slot array, with floats starting at
 * byte offset 15 and four bytes apart. Byte 5 picks one group of four floats, and byte 6 gates
 * validity and caps the count at 10.
 */
package com.galriro.hover;

import com.galriro.core.util.CommonUtils;

public class PayloadParser {

  private byte[] data;
  private float[] sensorValues = new float[4 * 10];

  public PayloadParser(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    if (data != null) {
      return data;
    }
    return null;
  }

  public int getItemCount() {
    return Math.min(data[6], 10);
  }

  public boolean isValid() {
    return data[5] >= 0
        && data[5] <= 9
        && data[6] > 0;
  }

  public float[] parseValues() {
    if (isValid()) {
      for (int i = 0; i < 4; i++) {
        // Example: with data[5] = 2 and i = 1, the offset is ((2*4+1)*4+15) = 51.
        sensorValues[i] = CommonUtils.getFloat(data, ((data[5] * 4 + i) * 4 + 15));
      }
    } else {
      for (int i = 0; i < getItemCount() * 4 ; i++) {
        sensorValues[i] = CommonUtils.getFloat(data, (i * 4 + 15));
      }
    }
    return sensorValues;
  }

}
