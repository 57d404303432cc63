package events;

/**
 * A picked image was scaled into filePath for the request that requestTag names.
 */
public final class AvatarFileEvent {
    public final String filePath;
    public final String requestTag;

    public AvatarFileEvent(String filePath, String requestTag) {
        this.filePath = filePath;
        this.requestTag = requestTag;
    }
}
