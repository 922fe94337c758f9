/*
 * Runs sound commands against an AudioServer on the Android main thread. Each playback, stop,
 * pause, resume and volume method captures its arguments, posts a Runnable to a Handler bound to
 * the context's main looper, and returns at once. The server call then runs on that thread, in
 * posting order. Anything the server throws is caught inside the Runnable and handed to
 * AudioServerJS.onGeneralError, so it never reaches the looper. setDelegate registers an adapter
 * with AudioServerJS that logs each event and relays it to the given callbacks.
 */
package com.dalredor.coffee;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalredor.exoplayer.AudioServer;
import com.dalredor.exoplayer.AudioServerJS;

import java.util.ArrayList;

public class SoundEngine extends NativeSoundEngine {

    private static final String TAG = "SoundEngine";
    /**
     * Bound to the main looper, so every server command issued by this class runs on that one
     * thread.
     */
    private final Handler mMainHandler;
    /**
     * Created with the same main-thread handler, which the server receives for its own use.
     */
    private final AudioServer mServer;
    private final Context mContext;

    /**
     * Stored by setDelegate. Events reach the callbacks through the reference captured in the
     * adapter.
     */
    private NativeSoundEngineCallbacks mDelegate;

    /**
     * The context must be non-null, because its main looper is read right away to build the
     * handler.
     */
    public SoundEngine(Context context) {
        mContext = context;
        mMainHandler = new Handler(context.getMainLooper());
        mServer = new AudioServer(context, mMainHandler);

        hasAudioServer();
    }

    @Override
    public void playTransaction(
            final int channel,
            final int transaction,
            final ArrayList<SoundItem> data,
            final boolean skipTransaction,
            final boolean interrupt,
            final boolean fadeOut,
            final double fadeOutDuration,
            final boolean fadeIn,
            final double fadeInDuration
    ) {
        // The list is captured by reference. If the caller changes it after this call but before
        // the Runnable runs, the server sees the changed contents.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.playTransaction(channel,
                            transaction,
                            data,
                            skipTransaction,
                            interrupt,
                            fadeOut,
                            fadeOutDuration,
                            fadeIn,
                            fadeInDuration
                    );
                } catch (Throwable t) {
                    // Throwable is caught, not just Exception, so even an Error from the server is
                    // reported through AudioServerJS instead of escaping into the main looper.
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void stopTransaction(final int transaction, final boolean fadeOut, final double fadeOutDuration) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs with the same fade parameters and the same catch-and-report handling as
                    // the other commands.
                    mServer.stopTransaction(transaction, fadeOut, fadeOutDuration);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void stopChannel(final int channel, final boolean fadeOut, final double fadeOutDuration) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.stopChannel(channel, fadeOut, fadeOutDuration);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void stop(final boolean fadeOut, final double fadeOutDuration) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops everything, fading over fadeOutDuration when fadeOut is set. Failures
                    // are reported the same way as for the other commands.
                    mServer.stop(fadeOut, fadeOutDuration);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void pauseTransaction(final int transaction) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.pauseTransaction(transaction);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void resumeTransaction(final int transaction) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs after any pause posted earlier from the same thread, because the
                    // handler keeps posting order.
                    mServer.resumeTransaction(transaction);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void pauseChannel(final int channel) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.pauseChannel(channel);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void resumeChannel(final int channel) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.resumeChannel(channel);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void pauseAll() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.pauseAll();
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void resumeAll() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mServer.resumeAll();
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });
    }

    @Override
    public void setVolumeChannel(final int channel, final float volume) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The volume is forwarded unchanged. Any range handling happens inside the
                    // server.
                    mServer.setVolumeChannel(channel, volume);
                } catch (Throwable t) {
                    AudioServerJS.onGeneralError(t);
                }
            }
        });

    }

    /**
     * Returns true on every call. The constructor calls it and discards the result.
     */
    public boolean hasAudioServer() {
        return true;
    }

    @Override
    public void setDelegate(final NativeSoundEngineCallbacks delegate) {
        // Update callback so events are pushed to delegate.
        AudioServerJS.setDelegate(new AudioServerJS.Delegate() {

            @Override
            public void onError(int service, String error, String jsonMetadata) {
                // The delegate is captured from the parameter. A null delegate fails only when the
                // first event arrives, after this log line has run.
                Log.d(TAG, "onError: " + error);

                // A null error becomes an empty string before relaying, so callbacks never get
                // null here. jsonMetadata is passed on as is.
                delegate.onError(service, error == null ? "" : error, jsonMetadata);
            }

            @Override
            public void onStatusChanged(int status, String jsonMetadata) {
                Log.d(TAG, "onStatusChanged: " + jsonMetadata);
                delegate.onStatusChanged(status, jsonMetadata);
            }

            @Override
            public void onMissingClip(String id) {
                Log.d(TAG, "missing clip: " + id);
                delegate.onMissingClip(id);
            }

            @Override
            public void onClipStarted(int channel, int transaction, int index) {
                // Only the channel is logged. The transaction and index are relayed unchanged.
                Log.d(TAG, "onClipStarted: " + channel);
                delegate.onClipStarted(channel, transaction, index);
            }

            @Override
            public void onClipFinished(int channel, int transaction, int index) {
                Log.d(TAG, "onClipFinished: " + channel);
                delegate.onClipFinished(channel, transaction, index);
            }
        });
        mDelegate = delegate;
    }

}
