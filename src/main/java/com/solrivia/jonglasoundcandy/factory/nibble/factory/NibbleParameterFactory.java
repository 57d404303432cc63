/*
 * Builds the buffers a nibble reads and wraps a candy as a Nibbler. Subclass constructors fill
 * streamNameClassClosures, and makeBufferContainer checks the curry's keys against that set. It
 * then makes one Stream per declared name, attaches each to a single new BufferContainer and feeds
 * it the named candy's buffer. makeNibbler ties such a container to a candy and an output buffer,
 * and destroy() must run before the nibbler is finalized.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

import av.CandyEntry;
import av.Nibbler;

import com.solrivia.jonglasoundcandy.candies.Candy;
import com.solrivia.jonglasoundcandy.factory.KeyValidator;
import com.solrivia.jonglasoundcandy.factory.NameClassClosure;
import com.solrivia.jonglasoundcandy.factory.nibble.streams.BufferContainer;
import com.solrivia.jonglasoundcandy.factory.nibble.streams.Stream;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class NibbleParameterFactory<T> {

    /**
     * Stream names this factory needs, added by subclass constructors; being a HashSet, it has no
     * set iteration order.
     */
    protected HashSet<NameClassClosure<Stream>> streamNameClassClosures = new HashSet<NameClassClosure<Stream>>();

    /**
     * Its constructor is package-private, so only classes in this package can raise it.
     */
    public static class SolriviaSoundNibblerException extends java.lang.Exception {
        SolriviaSoundNibblerException(String msg) {
            super(msg);
        }
    }

    // Looks up the candy the curry binds to the given stream name and returns its buffer.
    static private JSCBuffer getJ(Map<String, CandyEntry> candies, Map<String, String> curry, String name) throws NibbleParameterFactory.SolriviaSoundNibblerException {
        if (!curry.containsKey(name))
            throw new SolriviaSoundNibblerException("Cannot find " + name + " in curry.");
        // A missing curry key fails first; otherwise the curry value must name a known candy, so
        // curry {"in": "osc"} yields candies.get("osc").buffer.
        if (!candies.containsKey(curry.get(name)))
            throw new SolriviaSoundNibblerException("Cannot find previous definition of " + curry.get(name) + " in candies.");
        return candies.get(curry.get(name)).buffer;
    }

    public BufferContainer<T> makeBufferContainer(Map<String, CandyEntry> candies, Map<String, String> curry) throws KeyValidator.KeyValidatorException, NibbleParameterFactory.SolriviaSoundNibblerException, IllegalAccessException, InstantiationException {
        KeyValidator.validateKeys("NIBBLE", curry.keySet().iterator(), streamNameClassClosures);
        final BufferContainer<T> bc = new BufferContainer<T>();
        for (NameClassClosure<Stream> closure : streamNameClassClosures) {
            String name = closure.getName();
            // newInstance needs an accessible no-argument constructor on the stream class, else
            // IllegalAccessException or InstantiationException propagates.
            Stream stream = closure.getKls().newInstance();
            stream.setBufferContainer(bc);
            // If any declared stream name is unbound, getJ throws here and no container is
            // returned.
            stream.set(getJ(candies, curry, name));
        }
        return bc;
    }

    public static <T> Nibbler makeNibbler(final BufferContainer<T> bufferContainer, final Candy<T> candy, final JSCBuffer<T> buffer) {
        return new Nibbler() {

            private boolean isDestroyed = false;

            // One Callable per nibbler, returned unchanged by every nibble() call; each call()
            // applies the candy to the same buffer.
            private final Callable<Integer> callable = new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    return candy.apply(buffer);
                }
            };

            @Override
            public final void buffer() {
                candy.prepare(bufferContainer);
            }

            @Override
            public final Callable<Integer> nibble() {
                return callable;
            }

            @Override
            public final void destroy() {
                isDestroyed = true;
                bufferContainer.destroy();
            }

            // Throws if the nibbler is reclaimed without destroy() having been called first.
            @Override
            protected final void finalize() throws Throwable {
                if (!isDestroyed) {
                    throw new RuntimeException("Finalizing non-destroyed FillParameters");
                }
                super.finalize();
            }
        };
    }
}
