/*
 * Adds only the channel-offset token to the inherited propertyNameClassClosures when constructed.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.fill.parameters.PropertyTokens;

public class Splitter extends JSONFillParameterFactory {

    public Splitter() {
        propertyNameClassClosures.add(PropertyTokens.CHANOFFSET);
    }

}
