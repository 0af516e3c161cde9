package com.quavaren.media.queue;

/**
 * One entry of the PlayQueue: the media to play and how to show it.
 */
public abstract class QueueItem {

    public abstract String getMediaLink();

    public abstract String getFileUri();

    public abstract String getName();

    public abstract String getImageLink();
}
