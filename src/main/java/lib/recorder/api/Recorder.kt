/*
 * What callers can read of a recorder: its elapsed duration and its recording flag.
 */
package lib.recorder.api

/**
 * A recorder's state as its callers read it.
 */
interface Recorder {
  val duration: Long
  val isRecording: Boolean
}
