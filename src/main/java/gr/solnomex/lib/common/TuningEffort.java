/*
 * Lists the tuning effort levels with display names, parses user text into a level and maps each
 * level to a progress step size.
 */
package gr.solnomex.lib.common;

/**
 * <p>Tuning Effort View Enum, the tuning effort the analysis will follow.
 * </p>
 */
public enum TuningEffort implements Comparable<TuningEffort> {
  /**
   * Fast tuning, quick time to completion
   */
  QUICK("Quick"),
  /**
   * Normal
   */
  NORMAL("Normal"),
  /**
   * Extensive search for optimal model.
   */
  EXTENSIVE("Extensive"),
  /**
   * Benchmark
   */
  BENCHMARK("Benchmark");


  private final String name;

  TuningEffort(final String name) {
    this.name = name;
  }


  public static TuningEffort fromStr(final String tun) {
    // Matching is case-insensitive and accepts aliases, so "typical" gives NORMAL; "benchmark" or
    // unknown text gives null, and a null string throws NullPointerException.
    switch (tun.toUpperCase()) {
      case "QUICK":
      case "PRELIMINARY":
        return QUICK;
      case "NORMAL":
      case "TYPICAL":
        return NORMAL;
      case "EXTENSIVE":
        return EXTENSIVE;
      default:
        return null;
    }
  }

  public static double getProgressUpdateStep(TuningEffort tuning) {
    // A null level throws NullPointerException from the switch.
    switch (tuning) {
      case QUICK:
        return 0.05;
      case NORMAL:
        return 0.01;
      case EXTENSIVE:
        return 0.005;
      case BENCHMARK:
        return 0.1;
      default:
        throw new AssertionError();
    }
  }

  @Override
  public String toString() {
    return name;
  }


}
