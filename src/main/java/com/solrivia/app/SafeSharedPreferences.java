/*
 * Wraps a SharedPreferences so that only one editor is open at a time. Reads and listener
 * registration pass straight to the wrapped preferences. edit() takes the single permit of a
 * semaphore and hands out a SafeEditor, whose commit() or apply() writes through and releases the
 * permit. Each edit() must therefore be followed by commit() or apply() on its editor before
 * another edit() can proceed.
 */
package com.solrivia.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public final class SafeSharedPreferences implements SharedPreferences
{
    private final SharedPreferences delegate;
    private final Semaphore permitSemaphore = new Semaphore(1);
    /**
     * Created at each acquire, so its stack trace records which caller holds the permit.
     */
    private Exception lastAcquireTrace;

    public SafeSharedPreferences(final SharedPreferences delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final Map<String, ?> getAll()
    {
        return delegate.getAll();
    }

    @Override
    public final String getString(final String s, final String s2)
    {
        return delegate.getString(s, s2);
    }

    @Override
    public final Set<String> getStringSet(final String s, final Set<String> set)
    {
        return delegate.getStringSet(s, set);
    }

    @Override
    public final int getInt(final String s, final int n)
    {
        return delegate.getInt(s, n);
    }

    @Override
    public final long getLong(final String s, final long n)
    {
        return delegate.getLong(s, n);
    }

    @Override
    public final float getFloat(final String s, final float n)
    {
        return delegate.getFloat(s, n);
    }

    @Override
    public final boolean getBoolean(final String s, final boolean b)
    {
        return delegate.getBoolean(s, b);
    }

    @Override
    public final boolean contains(final String s)
    {
        return delegate.contains(s);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final Editor edit()
    {
        // If the permit is already held, the holder's acquire trace is logged before this call
        // blocks. This shows which earlier edit() has not yet committed or applied.
        if (permitSemaphore.availablePermits() <= 0 && lastAcquireTrace != null)
        {
            AppUtils.logStackTrace(lastAcquireTrace, "SafeSharedPreferences", "edit()");
        }
        final long nanoTime = System.nanoTime();
        // Blocks, without reacting to interrupts, until the previous editor's commit() or apply()
        // releases the permit.
        permitSemaphore.acquireUninterruptibly();
        lastAcquireTrace = new Exception();
        new StringBuilder("Acquired semaphore in ").append((System.nanoTime() - nanoTime) / 1000000L).append("ms");
        return new SafeEditor(delegate.edit());
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener onSharedPreferenceChangeListener)
    {
        delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener onSharedPreferenceChangeListener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Inner class, so commit() and apply() can release the outer semaphore. Every put, remove and
     * clear forwards to the wrapped editor and returns this wrapper, so chained calls stay on it.
     */
    private final class SafeEditor implements Editor
    {
        private final Editor delegate;

        SafeEditor(final Editor delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public final Editor putString(final String s, final String s2)
        {
            delegate.putString(s, s2);
            return this;
        }

        @Override
        public final Editor putStringSet(final String s, final Set<String> set)
        {
            delegate.putStringSet(s, set);
            return this;
        }

        @Override
        public final Editor putInt(final String s, final int n)
        {
            delegate.putInt(s, n);
            return this;
        }

        @Override
        public final Editor putLong(final String s, final long n)
        {
            delegate.putLong(s, n);
            return this;
        }

        @Override
        public final Editor putFloat(final String s, final float n)
        {
            delegate.putFloat(s, n);
            return this;
        }

        @Override
        public final Editor putBoolean(final String s, final boolean b)
        {
            delegate.putBoolean(s, b);
            return this;
        }

        @Override
        public final Editor remove(final String s)
        {
            delegate.remove(s);
            return this;
        }

        @Override
        public final Editor clear()
        {
            delegate.clear();
            return this;
        }

        @Override
        public final boolean commit()
        {
            // The write completes before the permit is released, so the next edit() starts only
            // after this commit's result is known. The boolean from the wrapped commit is returned
            // unchanged.
            final boolean commit = delegate.commit();
            permitSemaphore.release();
            return commit;
        }

        @Override
        public final void apply()
        {
            // apply() returns after queuing the write, so the permit may be released before the
            // data reaches disk.
            delegate.apply();
            permitSemaphore.release();
        }
    }
}
