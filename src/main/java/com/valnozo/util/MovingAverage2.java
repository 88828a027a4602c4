package com.valnozo.util;

/**
 * Average of the last windowSize samples. Until the window fills, empty slots count as 0, so with
 * size 3 and one sample 6 the result is 2.
 */
public class MovingAverage2 {
  int windowSize = 3;
  float samples[];
  float runningSum =0;
  float average = 0.0f;
  float lastAverage = 0.0f;
  int  writeIndex = 0;
  boolean windowFilled = false;

  public MovingAverage2(int windowSize) {
    this.windowSize = windowSize;
    samples = new float[this.windowSize];
  }
  
  public MovingAverage2() {
      this(3);
  }


  public float addSample(float newSample) {
    // If the window is already filled, we are about to overwrite a value,
    // so take if out of the running sum.
    if (windowFilled) {
      // The sample leaving the window comes out of the running sum.
      runningSum -= samples[writeIndex];
    }
    // Overwrite oldest value with newest
    samples[writeIndex] = newSample;
    if (windowFilled) {
      runningSum += samples[writeIndex];
    }

    // Increment the write index, and check for wrap-around
    if( ++writeIndex > samples.length-1) {
      // writeIndex runs 0..length-1 and wraps back to 0.
      writeIndex =0;
    }

    // If the window isn't filled, the running sum only contains the values
    // filled so far, so just sum all of the filled values
    if (!windowFilled) {
      // Before the window fills, the whole array is summed again each time; unwritten slots are 0.
      float sum = 0;
      for (float f: samples) {
        sum+= f;
      }
      runningSum = sum;
      average = sum / samples.length;
    } else { 
      // Window was already filled, so average is easy to get from the
      // running sum
      average = runningSum/samples.length;
    }
    
    return average;
  }

}
