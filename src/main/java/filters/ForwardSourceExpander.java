/*
 * Turns each emitted List into an Observable that emits its elements one by one; an input that is
 * not a List throws ClassCastException.
 */
package filters;

import rx.Observable;
import rx.functions.Func1;

import java.util.List;

public final class ForwardSourceExpander implements Func1 {
    final ForwardSource filter;
    
    public ForwardSourceExpander(final ForwardSource messagefilter) {
        this.filter = messagefilter;
    }
    
    @Override
    public final Object call(Object object) {
        return Observable.from((List) object);
    }
}
