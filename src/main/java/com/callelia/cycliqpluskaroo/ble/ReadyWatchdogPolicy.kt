package com.callelia.cycliqpluskaroo.ble

/**
 * Ready-watchdog policy.
 *
 * The watchdog only re-arms once init has reached [InitPhase.Ready] or
 * [InitPhase.PowerOnTimeout]; in every other phase it fires.
 */
object ReadyWatchdogPolicy {

    /** True -> the watchdog fires. False -> only re-arm. */
    fun shouldFire(phase: InitPhase): Boolean =
        phase !is InitPhase.Ready && phase !is InitPhase.PowerOnTimeout
}
