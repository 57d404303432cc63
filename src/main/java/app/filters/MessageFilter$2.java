package app.filters;

import app.chat.model.ChatRec;
import app.profile.Jid;

import em.e_2;

public final class MessageFilter$2 implements e_2 {
    final MessageFilter filter;
    
    public MessageFilter$2(final MessageFilter messagefilter) {
        this.filter = messagefilter;
    }
    
    @Override
    public final Object a(Object object) {
        final ChatRec chat = (ChatRec) object;
        return Boolean.valueOf(!new Jid(chat.jid).isValid());
    }
}
