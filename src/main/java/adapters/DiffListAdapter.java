/*
 * Keeps a master list and a sorted visible copy for a list adapter, and applies changes either
 * from a full replacement list or from explicit insert, update and delete sets. applyChanges sorts
 * incoming records with the comparator that subclasses supply. It replaces known records in place
 * and calls onItemUpdated, appends unknown ones and removes deleted ones. It then copies and
 * re-sorts everything into visibleItems, and notifies listeners when asked to.
 */
package adapters;

import android.widget.BaseAdapter;

import app.chat.model.ChatRec;
import app.database.MessageTable;

import com.solrivia.app.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class DiffListAdapter<T> extends BaseAdapter {

    /**
     * allItems holds every record, while visibleItems is what subclasses display; visibleItems is
     * rebuilt from allItems at the end of each applyChanges.
     */
    protected final List<T> allItems = new ArrayList<>();
    protected List<T> visibleItems = new ArrayList<>();
    /**
     * Assigned by subclasses and used for every sort in applyChanges.
     */
    protected Comparator<T> comparator;

    /**
     * Called after a record replaces an equal one already in allItems, but not for fresh appends.
     */
    protected abstract void onItemUpdated( final T item );

    public void submitChanges( final List<T> inputItems, final Set<T> inserts, final Set<T> updates,
        final Set<T> deletes ) {
        applyChanges( inputItems, inserts, updates, deletes, true );
    }

    /**
     * Callers are expected to pass exactly one of the four collections, and the debug branch
     * counts how many are non-null. For example, inputItems and deletes both non-null give the
     * bitmask 0b1001, which has two set bits, so combinedParams is 2.
     */
    public void applyChanges( final List<T> inputItems, Set<T> inserts, Set<T> updates, Set<T> deletes,
        final boolean notify ) {
        if ( App.isDebugBuild() ) {
            final int validateBitmask = ( inputItems != null ? 1 : 0 )
                | ( inserts != null ? 1 << 1 : 0 )
                | ( updates != null ? 1 << 2 : 0 )
                | ( deletes != null ? 1 << 3 : 0 );
            final int combinedParams = ( ( validateBitmask >> 3 ) & 1 )
                + ( ( validateBitmask >> 2 ) & 1 )
                + ( ( validateBitmask >> 1 ) & 1 )
                + ( validateBitmask & 1 );
            if ( combinedParams > 1 ) {
                final String error = "Must be either inserting, updating, deleting or querying, got "
                    + "inputItems=" + ( inputItems != null ) + ' '
                    + "inserts=" + ( inserts != null ) + ' '
                    + "updates=" + ( updates != null ) + ' '
                    + "deletes=" + ( deletes != null );
            }
        }
        // A full list overrides any passed sets: inserts, updates and deletes are recomputed as
        // set differences against allItems, which relies on equals and hashCode of T.
        if ( inputItems != null ) {
            inserts = new HashSet<>( inputItems );
            updates = new HashSet<>( inputItems );
            deletes = new HashSet<>( allItems );

            inserts.removeAll( allItems ); // inserts = inputItems - allItems
            updates.retainAll( allItems ); // updates = inputItems & allItems
            deletes.removeAll( inputItems ); // deletes = allItems - inputItems
        }
        List<T> newItems = inserts == null ? null : new ArrayList<>( inserts );
        final List<T> oldItems = updates == null ? null : new ArrayList<>( updates );
        final List<T> removedItems = deletes == null ? null : new ArrayList<>( deletes );

        // sort inserts and updates
        {
            // Only inserts and updates are sorted, so new records are appended to allItems in
            // comparator order; deletes need no order.
            final List[] allGroups = { newItems, oldItems };
            for ( final List group : allGroups ) {
                if ( group != null ) {
                    Collections.sort( group, comparator );
                }
            }
        }

        // apply updates
        if ( oldItems != null ) {
            for ( final T newRec : oldItems ) {
                int idx = allItems.indexOf( newRec );
                // An update for a record not yet in allItems becomes an insert and is appended
                // after the sorted inserts.
                if ( idx < 0 ) {
                    // not known yet, insert it below instead
                    if ( newItems == null ) {
                        newItems = new ArrayList<>();
                    }
                    newItems.add( newRec );
                }
                else {
                    allItems.set( idx, newRec );
                    onItemUpdated( newRec );
                }
            }
        }

        // insert or update
        if ( newItems != null ) {
            for ( final T newRec : newItems ) {
                int idx = allItems.indexOf( newRec );
                // An insert equal to a record already present replaces it and is reported through
                // onItemUpdated.
                if ( idx < 0 ) {
                    allItems.add( newRec );
                }
                else {
                    allItems.set( idx, newRec );
                    onItemUpdated( newRec );
                }
            }
        }

        // delete
        if ( removedItems != null ) {
            for ( final T rec : removedItems ) {
                // A chat record stays while its jid still has stored messages; it is removed only
                // when its message list is empty.
                if (rec instanceof ChatRec) {
                    // only delete if no messages for roster item
                    if (MessageTable.getChatMessages(((ChatRec)rec).jid, 0).size() == 0) {
                        allItems.remove(rec);
                    }
                }
                else {
                    allItems.remove(rec);
                }
            }
        }

        final String status = "data set changed, size of all items=" + allItems.size();
        // visibleItems is rebuilt from scratch and sorted, so any earlier filter is lost. Passing
        // notify as false lets a caller apply several changes before one notifyDataSetChanged.
        visibleItems.clear();
        visibleItems.addAll( allItems );
        Collections.sort( visibleItems, comparator );
        if (notify) {
            notifyDataSetChanged();
        }
    }


}
