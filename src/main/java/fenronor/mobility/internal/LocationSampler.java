package fenronor.mobility.internal;

public interface LocationSampler {

  public void start();

  public void stop();

  /**
   * Records a location fix.
   *
   * @param fix The location record.
   * @param epoch The time of the fix.
   */
  public void recordFix(LocationRecord2 fix, long epoch);

  /**
   * Records a batch of samples.
   *
   * @param time The time of the batch.
   * @param data The sample data.
   */
  public void recordBatch(long time, int[] data);

  /**
   * Sets the listener.
   */
  public void setListener(Stats stats);
  public boolean isActive();
}
