package com.callelia.cycliqpluskaroo.ble

/**
 * Retry limits. MAX_RETRIES=3; exhausted once the counter exceeds it (i.e. >3).
 */
object RetryPolicy {
  /**
   * isExhausted(4) is true and isExhausted(3) is false. shouldSkipRestart(3) is false,
   * shouldSkipRestart(4) is true, and null counts as 0.
   */
  const val MAX_RETRIES = 3

  /**
   * True when the (already incremented by one) retry count has exceeded the cap.
   * Call with `retryCount + 1`.
   */
  fun isExhausted(retryCountAfterIncrement: Int): Boolean = retryCountAfterIncrement > MAX_RETRIES

  /**
   * True when a restart should be SKIPPED because the caller's retry count has
   * exceeded the cap; a null count is treated as 0. Note the boundary differs from
   * [isExhausted]: a caller passing MAX_RETRIES still restarts, MAX_RETRIES+1 skips.
   */
  fun shouldSkipRestart(retryCount: Int?): Boolean = (retryCount ?: 0) > MAX_RETRIES
}
