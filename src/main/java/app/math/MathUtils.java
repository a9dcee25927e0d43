package app.math;

import L2.h_2;

public abstract class MathUtils extends MathBase {
  /** Returns the value nearest to {@code value} which is within the closed range {@code [min..max]}.
   *
   * <p>If {@code value} is within the range {@code [min..max]}, {@code value} is returned
   * unchanged. If {@code value} is less than {@code min}, {@code min} is returned, and if {@code
   * value} is greater than {@code max}, {@code max} is returned.
   *
   * @param value the {@code int} value to constrain
   * @param min the lower bound (inclusive) of the range to constrain {@code value} to
   * @param max the upper bound (inclusive) of the range to constrain {@code value} to
   */
  public static int clamp(int value, int min, int max) {
    h_2.f(min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
    // The inner max lifts value to min and the outer min caps it at max, so clamp(15, 0, 10) gives
    // 10 and clamp(-3, 0, 10) gives 0.
    return Math.min(Math.max(value, min), max);
  }
}
