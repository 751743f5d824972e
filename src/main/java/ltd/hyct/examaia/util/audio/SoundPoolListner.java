/*
 * Callback that the metronome thread calls once its playback loop ends and its sound pool is
 * released.
 */
package ltd.hyct.examaia.util.audio;

public interface SoundPoolListner {
    public void completed();

}
