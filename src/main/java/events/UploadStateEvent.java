package events;

/**
 * A profile image upload started (state 0) or finished (state 1); avatar tells avatar from cover.
 */
public final class UploadStateEvent {
    public final int state;
    public final boolean avatar;

    public UploadStateEvent(int state, boolean avatar) {
        this.state = state;
        this.avatar = avatar;
    }
}
