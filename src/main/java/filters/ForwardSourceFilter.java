/*
 * Decides for each chat offered by the forward picker whether it is shown, returning a Boolean for
 * use as an rx filter step.
 */
package filters;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;

import rx.functions.Func1;

public final class ForwardSourceFilter implements Func1 {
    final ForwardSource filter;
    
    public ForwardSourceFilter(final ForwardSource messagefilter) {
        this.filter = messagefilter;
    }
    
    @Override
    public final Object call(Object item) {
        ChatRec rec = (ChatRec) item;
        // A chat that is not a person always passes; a person passes only with subscription BOTH
        // or TO, and any other status hides it.
        boolean decision = rec.subscriptionStatus == ContactRec.SubscriptionStatus.BOTH || rec.subscriptionStatus == ContactRec.SubscriptionStatus.TO || !rec.isPerson() ? true : false;
        new StringBuilder("filterMessages: item=").append(rec.toString()).append(" decision=").append(decision ? "show" : "hide");
        // The item must be a ChatRec, or the cast above throws.
        return Boolean.valueOf(decision);
    }
}
