/*
 * Wraps a private, initially empty list of arbitrary objects.
 */
package com.solrivia.ui.view;

import java.util.ArrayList;
import java.util.List;

public final class ItemList {

    private final List<Object> items = new ArrayList<Object>();
}
