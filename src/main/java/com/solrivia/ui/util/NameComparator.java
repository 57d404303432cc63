/*
 * Orders contacts by display name, ignoring case by uppercasing both names in the app locale, and
 * sorts null contacts after every non-null one.
 */
package com.solrivia.ui.util;

import com.solrivia.app.App;

import app.chat.model.ContactRec;

/**
 * Sorts contacts alphabetically by name
 */
public final class NameComparator
{

    public static int compareNames(final ContactRec lhs, final ContactRec rhs)
    {
        int nameCompare = 0;
        // The same reference, including two nulls, compares equal before any name is read.
        if (lhs == rhs)
        {
            nameCompare = 0;
        }
        else if (lhs == null)
        {
            nameCompare = 1;
        }
        else if (rhs == null)
        {
            nameCompare = -1;
        }
        else
        {
            // case-insensitive sorting:
            nameCompare = lhs.getDisplayName().toUpperCase(App.getLocale())
              .compareTo(rhs.getDisplayName().toUpperCase(App.getLocale()));
        }
        return nameCompare;
    }
}
