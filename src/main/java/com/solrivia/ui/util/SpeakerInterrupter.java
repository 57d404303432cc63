package com.solrivia.ui.util;

import app.sound.SoundPlaybackThread;

/** Interrupts a thread playing a message on the speaker. **/
 final class SpeakerInterrupter
  implements Runnable
{
    /**
     * Keeps the thread captured when this task was created, so the caller may clear its own
     * reference before this runs.
     */
    final SoundPlaybackThread thread;

    SpeakerInterrupter(final SoundPlaybackThread thread)
    {
        super();
        this.thread = thread;
    }

    @Override
    public final void run()
    {
        // Only interrupts. Whether playback stops depends on SoundPlaybackThread reacting to the
        // interrupt.
        this.thread.interrupt();
    }
}
