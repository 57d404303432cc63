/*
 * Adds contact ordering and filtering on top of the diff-based list. The comparator puts
 * favourites first and then orders by name. Each filter method runs an ItemFilter predicate over
 * allItems, stores the matches in visibleItems, sorts them and redraws. getCount and getItem read
 * visibleItems, so the last filter applied stays in effect until applyChanges resets the view to
 * all items.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;

import app.chat.model.ContactRec;
import app.database.RosterTable;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.NameComparator;

import java.util.Collections;
import java.util.Comparator;

public abstract class FilterableAdapter extends DiffListAdapter<ContactRec> {

    protected final Context context;
    private boolean filterPending = false;

    @Override
    protected final void onItemUpdated( final ContactRec updatted ) {
        // nothing to do per item; the lists are re-sorted in applyChanges()
    }

    FilterableAdapter( Context context ) {
        super();
        this.context = context;
        // Favourites sort before non-favourites, and NameComparator orders contacts within each
        // group; for example, a favourite named B comes before a non-favourite named A.
        this.comparator = new Comparator<ContactRec>() {
            @SuppressLint( "DefaultLocale" )
            @Override
            public final int compare( final ContactRec lhs, final ContactRec rhs ) {
                if ( lhs.favourite != rhs.favourite ) {
                    return lhs.favourite ? -1 : 1;
                }
                return NameComparator.compareNames( lhs, rhs );
            }
        };
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem( final int postition ) {
        return visibleItems.get( postition );
    }

    @Override
    public long getItemId( final int position ) {
        // The position doubles as the id, so ids change whenever the filter changes.
        return position;
    }

    /**
     * Predicate run over every record in allItems; a true result puts the contact into
     * visibleItems.
     */
    protected interface ItemFilter {
        boolean accept( ContactRec contact );
    }

    /**
     * Scans allItems rather than the current visibleItems, so each filter replaces the previous
     * one instead of stacking on it.
     */
    private void applyFilter( final ItemFilter filter ) {
        visibleItems.clear();
        for (ContactRec contact : allItems) {
            if (filter.accept(contact)) {
                visibleItems.add(contact);
            }
        }
        Collections.sort( visibleItems, comparator );
        filterPending = false;
        notifyDataSetChanged();
    }

    /**
     * Reports the flag that applyFilter clears once a filter has been applied.
     */
    public boolean isFilterPending() {
        return filterPending;
    }

    /**
     * Case-insensitive substring match on the display name using the app locale; an empty query
     * matches every contact. For example, the query "An" matches "Joanna".
     */
    protected static boolean matchesQuery( final ContactRec contact, final String query ) {
        final String QUERY = query.toLowerCase( App.getLocale() );
        return QUERY.isEmpty()
            || AppUtils.isNotEmpty( QUERY ) && contact.getDisplayName().toLowerCase( App.getLocale() ).contains( QUERY );
    }

    public void filterByQuery( final String query ) {
        applyFilter(
            new ItemFilter() {
                @Override
                public boolean accept( final ContactRec contact ) {
                    return matchesQuery( contact, query );
                }
            }
        );
    }

    public void showSolriviaOnly() {
        applyFilter(
            new ItemFilter() {
                @Override
                public boolean accept( final ContactRec contact ) {
                    // Keeps only contacts whose userType is SOLRIVIA.
                    return contact.userType == RosterTable.UserType.SOLRIVIA;
                }
            }
        );
    }

    public void filterSolriviaByQuery( final String query ) {
        applyFilter(
            new ItemFilter() {
                @Override
                public boolean accept( final ContactRec contact ) {
                    return contact.userType == RosterTable.UserType.SOLRIVIA && matchesQuery( contact, query );
                }
            }
        );
    }

    /**
     * Keeps only contacts for which isGroupChat returns true.
     */
    public void showAvailableOnly() {
        applyFilter(
            new ItemFilter() {
                @Override
                public boolean accept( final ContactRec contact ) {
                    return contact.isGroupChat();
                }
            }
        );
    }

    /**
     * Same group-chat test as showAvailableOnly, narrowed further by the display-name query.
     */
    public void filterAvailableByQuery( final String query ) {
        applyFilter(
            new ItemFilter() {
                @Override
                public boolean accept( final ContactRec contact ) {
                    return contact.isGroupChat() && matchesQuery( contact, query );
                }
            }
        );
    }
}
