/*
 * Typed accessor for one fill parameter, bound to a FillParameters by setFillParameters before get
 * or set is used. Each concrete subclass overrides the set overload matching its value type; the
 * other overloads throw IncorrectPropertyException.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

public abstract class Property<T,V> {
    protected FillParameters<T> _fillParameters;    
    protected Class<V> _kls;
    {
        // Calls the subclass override during construction, before subclass field initializers run;
        // this works because initiateClass only assigns _kls, declared here.
        initiateClass();
    }
    protected abstract void initiateClass();
    public void setFillParameters(FillParameters<T> fillParameters) {
        this._fillParameters = fillParameters;
    }
    public Class<V> getKls() {
        return _kls;
    }
    /**
     * Example: calling set(3) on a Pgain selects this Integer overload, which Pgain does not
     * override, so it throws.
     */
    public void set(Integer x) throws IncorrectPropertyException {
        throw new IncorrectPropertyException("This property is not an integer.");
    }
    public void set(String x) throws IncorrectPropertyException {
        throw new IncorrectPropertyException("This property is not a string.");
    }
    public void set(float[] x) throws IncorrectPropertyException {
        throw new IncorrectPropertyException("This property is not a float array.");
    }
    public void set(Float x) throws IncorrectPropertyException {
        throw new IncorrectPropertyException("This property is not a float.");
    }
    public abstract V get();
    public abstract void set(V x) throws IncorrectPropertyException;

    public static class IncorrectPropertyException extends Exception {
        public IncorrectPropertyException(String s) {
            super(s);
        }
    }
}
