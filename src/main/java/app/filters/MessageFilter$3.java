package app.filters;

import em.e_2;

import java.util.List;

public final class MessageFilter$3 implements e_2 {
    final MessageFilter filter;
    
    public MessageFilter$3(final MessageFilter messagefilter) {
        this.filter = messagefilter;
    }
    
    @Override
    public final Object a(Object object) {
        return ei.e_2.a((List) object);
    }
}
