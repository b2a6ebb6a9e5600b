// Speeds are measured in multiples of 150 KB/s (single CD speed).
class Speedometer {

  /**
   * t0/counter form the measuring window; t0Next/counterNext gather a newer one that replaces it
   * after over 1000 ms.
   */
  long t0, t0Next, counter, counterNext;
  float speed;

  public Speedometer() {
    t0 = t0Next = System.currentTimeMillis();
    counter = counterNext = 0;
    speed = 0;
  }

  private void calibrate(long t) {
    if (t-t0Next > 1000) {
      t0 = t0Next;
      counter = counterNext;
      t0Next = t;
      counterNext = 0;
    }
  }

  /**
   * Recomputed only once the window spans over 1000 ms; otherwise the previous value is returned.
   */
  public float getSpeed() {
    long t = System.currentTimeMillis();
    calibrate(t);
    if (t-t0 > 1000) {
      speed = 1000*counter/(t-t0)/(150.0f*1024);
    }
    return speed;
  }

  public void inc(int bytes) {
    counter += bytes;
    counterNext += bytes;
  }
  
  /**
   * Sleeps until bytes counted since t0 fit the limit; at limit 1 (153600 B/s), 76800 bytes over
   * budget sleeps 500 ms.
   */
  public void slowDown(int speedLimit) {
    while (true) {
      long t = System.currentTimeMillis();
      calibrate(t);
      long ideal = (t-t0)*(speedLimit*150*1024)/1000;
      if (counter <= ideal) break;
      try {
        Thread.sleep(1000*(counter-ideal)/(speedLimit*150*1024));
      } catch (InterruptedException e) {
      }
    }
  }

}
