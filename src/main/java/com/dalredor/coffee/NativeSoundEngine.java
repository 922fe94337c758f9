/*
 * Abstract sound engine driven by integer ids. A transaction plays a list of SoundItem clips tied
 * to a channel, and single transactions, channels or all sound can be paused, resumed or stopped,
 * with fade lengths in seconds. Events come back through the NativeSoundEngineCallbacks given to
 * setDelegate.
 */
package com.dalredor.coffee;

import java.util.ArrayList;

public abstract class NativeSoundEngine {
  public abstract void setDelegate(NativeSoundEngineCallbacks del);

  public abstract void playTransaction(
      int trans_id,
      int position_channel_id,
      ArrayList<SoundItem> clips,
      boolean loop,
      boolean startPaused,
      boolean mix,
      double startFadeInSeconds,
      boolean post_conditional,
      double postFadeOutSeconds);

  public abstract void stopTransaction(int trans_id, boolean immediate, double default_stop_fade_out_seconds);

  public abstract void pauseTransaction(int trans_id);

  public abstract void resumeTransaction(int trans_id);

  public abstract void pauseChannel(int chan_id);

  public abstract void resumeChannel(int chan_id);

  public abstract void stopChannel(int trans_id, boolean immediate, double default_stop_fade_out_seconds);

  public abstract void stop(boolean post_conditional, double default_stop_fade_out_seconds);

  public abstract void pauseAll();

  public abstract void resumeAll();

  public abstract void setVolumeChannel(int chan_id, float vol);
}
