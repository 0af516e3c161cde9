/*
 * Holds a queue entry's media link, file URI, name and image link as plain strings, each returned
 * unchanged by the matching QueueItem getter.
 */
package com.quavaren.media.queue;

public class SimpleQueueItem extends QueueItem {

    private String fileUri;
    private String imageLink;
    private String mediaLink;
    private String name;

    @Override
    public String getMediaLink() {
        return this.mediaLink;
    }

    @Override
    public String getFileUri() {
        return this.fileUri;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getImageLink() {
        return this.imageLink;
    }
}
