/*
 * Static bridge that forwards audio events to one process-wide Delegate. Callers never null-check
 * it: setDelegate(null) installs a do-nothing DummyDelegate, which is also the starting value.
 * Exceptions are flattened into a message and a stack text before being passed on.
 */
package com.dalredor.exoplayer;

import com.google.android.exoplayer2.ExoPlaybackException;

public class AudioServerJS {

    private static final String TAG = "AudioServerJS";

    /**
     * Callback surface the host implements; transactionId carries a channel id for the
     * channelStopped status and -1 for general errors.
     */
    public interface Delegate {
        void onError(int transactionId, String message, String stackTrace);
        void onMissingClip(String fileName);
        void onStatusChanged(int transactionId, String status);
        void onClipStarted(int channelId, int transactionId, int clipIndex);
        void onClipFinished(int channelId, int transactionId, int clipIndex);
    };

    private static class DummyDelegate implements Delegate {
        @Override
        public void onError(int transactionId, String message, String stackTrace) {}
        @Override
        public void onMissingClip(String fileName) {}
        @Override
        public void onStatusChanged(int transactionId, String status) {}
        @Override
        public void onClipStarted(int channelId, int transactionId, int clipIndex){}
        @Override
        public void onClipFinished(int channelId, int transactionId, int clipIndex){}
    };

    /**
     * Shared by every AudioServer instance, since all methods here are static.
     */
    private static Delegate delegate = new DummyDelegate();

    public static void setDelegate(Delegate newDelegate) {
        if (newDelegate == null) {
            delegate = new DummyDelegate();
        } else {
            delegate = newDelegate;
        }
    }

    public static void onError(int transactionId, ExoPlaybackException e) {
        // Builds one line per frame as Class.method( File:line), e.g. "a.B.run( B.java:12)"; the
        // message from getMessage may be null and is passed on as is.
        String stackTrace = "";
        StackTraceElement [] stack = e.getStackTrace();
        for (StackTraceElement stackElement : stack) {
            stackTrace += stackElement.getClassName()+"."+stackElement.getMethodName()+"( "+stackElement.getFileName()+":"+stackElement.getLineNumber()+")" +"\n";
        }
        delegate.onError(transactionId, e.getMessage(), stackTrace);
    }
    public static void onGeneralError(Throwable e) {
        String stackTrace = "";
        StackTraceElement [] stack = e.getStackTrace();
        for (StackTraceElement stackElement : stack) {
            stackTrace += stackElement.getClassName()+"."+stackElement.getMethodName()+"( "+stackElement.getFileName()+":"+stackElement.getLineNumber()+")" +"\n";
        }
        // -1 marks an error not tied to any transaction.
        delegate.onError(-1, e.getMessage(), stackTrace);
    }

    public static void onStatusChanged(int transactionId, String status) {
        delegate.onStatusChanged(transactionId, status);
    }

    public static void onClipStarted(int channelId, int transactionId, int clipIndex) {
        delegate.onClipStarted(channelId, transactionId, clipIndex);
    }

    public static void onClipFinished(int channelId, int transactionId, int clipIndex) {
        delegate.onClipFinished(channelId, transactionId, clipIndex);
    }
}
