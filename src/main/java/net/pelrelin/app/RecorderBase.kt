/*
 * Base Recorder that derives elapsed duration and the recording flag from a shared start timestamp
 * and state.
 */
package net.pelrelin.app

import lib.recorder.api.Recorder

abstract class RecorderBase : Recorder {
  // -1 means recording has not been started
  var startTime: Long = -1
  var state = RecorderState.STOP

  class RecorderException : Exception {
    constructor(message: String, code: Int) : super(message)
    constructor(message: String, throwable: Throwable, code: Int) : super(message, throwable)
  }

  object Codes {
    var codeOne = 1
    var codeTwo = 2
    var codeThree = 3
  }

  enum class RecorderState {RECORD, PAUSE, STOP}

  /**
   * Wall-clock milliseconds since startTime, or 0 before start; started at 1000 and read at 4500
   * gives 3500.
   */
  override val duration: Long
    get() = if (startTime == -1L) 0
    else System.currentTimeMillis() - startTime

  /**
   * PAUSE and STOP both report false.
   */
  override val isRecording: Boolean
    get() = state == RecorderState.RECORD
}
