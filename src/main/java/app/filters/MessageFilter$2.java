/*
 * An RxJava Func1 predicate over ChatRec values: call wraps the chat's jid string in a new Jid and
 * returns Boolean true exactly when that Jid fails isValid.
 */
package app.filters;

import app.chat.model.ChatRec;
import app.profile.Jid;

import filters.ForwardSource;

import rx.functions.Func1;

public final class MessageFilter$2 implements Func1 {
    final ForwardSource filter;
    
    public MessageFilter$2(final ForwardSource messagefilter) {
        this.filter = messagefilter;
    }
    
    @Override
    public final Object call(Object object) {
        // Input that is not a ChatRec fails this cast with ClassCastException.
        final ChatRec chat = (ChatRec) object;
        return Boolean.valueOf(!new Jid(chat.jid).isValid());
    }
}
