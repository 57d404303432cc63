package filters;

import app.chat.model.ChatRec;

import rx.functions.Func1;

/**
 * Maps a chat of the forward picker to its jid.
 */
public final class ForwardSourceMapper implements Func1 {
    final ForwardSource filter;

    public ForwardSourceMapper(final ForwardSource messagefilter) {
        this.filter = messagefilter;
    }

    @Override
    public final Object call(Object item) {
        return ((ChatRec) item).jid;
    }
}
