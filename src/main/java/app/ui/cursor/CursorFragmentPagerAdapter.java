package app.ui.cursor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import android.support.v13.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pages are cursor rows, and every row needs an integer "_id" column. itemIds maps each
 * instantiated item to its row id, and idPositions maps row ids to current positions.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {
  protected Context context;
  protected Cursor cursor;
  protected boolean cursorValid;
  protected int idColumn;
  protected Map<Object, Integer> itemIds = new HashMap<>();
  protected SparseIntArray idPositions;

  /**
   * Method for fragment instantiation.
   * Creates the fragment for the cursor's current row.
   *
   * @param cursorArg cursor
   * @return fragment
   */
  public abstract Fragment createFragment(Cursor cursorArg);

  /**
   * Constructor.
   *
   * @param contextArg the context.
   * @param fm the fragment manager.
   * @param cursorArg the cursor.
   */
  public CursorFragmentPagerAdapter(Context contextArg, FragmentManager fm, Cursor cursorArg) {
    super(fm);

    boolean isCursorValid = cursorArg != null;
    cursor = cursorArg;
    cursorValid = isCursorValid;
    context = contextArg;
    // A missing "_id" column throws here. A null cursor leaves idColumn at -1 and the adapter
    // empty.
    idColumn = isCursorValid ? cursorArg.getColumnIndexOrThrow("_id") : -1;
  }

  @Override
  public final int getItemPosition(Object object) {
    // -2: item position not found
    Integer id = itemIds.get(object);
    if (id == null || idPositions == null) {
      return -2;
    }

    return idPositions.get(id, -2);
  }

  @Override
  public final Fragment getItem(int position) {
    if (!cursorValid) {
      return null;
    }
    cursor.moveToPosition(position);
    return createFragment(cursor);
  }

  @Override
  public final void destroyItem(ViewGroup container, int position, Object object) {
    // The mapping is dropped first so later position lookups no longer see this item.
    itemIds.remove(object);
    super.destroyItem(container, position, object);
  }

  @Override
  public final Object instantiateItem(ViewGroup container, int position) {
    if (!cursorValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if (!cursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    // The row id is stored with the item so getItemPosition can find its new position after a swap.
    Integer key = cursor.getInt(idColumn);
    Object insantiatedItem = super.instantiateItem(container, position);
    itemIds.put(insantiatedItem, key);

    return insantiatedItem;
  }

  @Override
  public final int getCount() {
    return cursorValid ? cursor.getCount() : 0;
  }

  /**
   * Swap to new cursor.
   *
   * @param newCursor new cursor; the old one is not closed.
   * @return old cursor, or <code>null</code> if the cursor is unchanged
   */
  public final Cursor swapCursor(Cursor newCursor) {
    // Passing the current cursor changes nothing and returns null.
    if (newCursor == cursor) {
      return null;
    }
    Cursor oldCursor = cursor;
    cursor = newCursor;

    if (newCursor == null) {
      idColumn = -1;
      cursorValid = false;
    } else {
      idColumn = newCursor.getColumnIndexOrThrow("_id");
      cursorValid = true;
    }

    idPositions = null;
    if (cursorValid) {
      int count = cursor.getCount();
      idPositions = new SparseIntArray(count);
      // Rewinding to -1 makes moveToNext start at row 0, e.g. ids 7 and 3 give {7:0, 3:1}. The
      // cursor is left past the last row.
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        int id = cursor.getInt(idColumn);
        int position = cursor.getPosition();
        idPositions.append(id, position);
      }
    }

    if (cursorValid) {
      // The refresh runs only for a non-null cursor.
      notifyDataSetChanged();
    }

    return oldCursor;
  }

  /**
   * The live fragment shown for this position, or null if none is instantiated.
   */
  public final Fragment getItemFragment(int position) {
    if (!cursorValid || !cursor.moveToPosition(position)) {
      return null;
    }
    Integer id = cursor.getInt(idColumn);
    for (Map.Entry<Object, Integer> e : itemIds.entrySet()) {
      if (id.equals(e.getValue())) {
        return (Fragment) e.getKey();
      }
    }
    return null;
  }

  public final void clearFragments(FragmentManager fragmentManager) {
    // Removing through the iterator allows removal during the loop. Every key must be a Fragment,
    // and each removal is committed on its own.
    Iterator<Map.Entry<Object, Integer>> it = itemIds.entrySet().iterator();
    while (it.hasNext()) {
      Fragment f = (Fragment) it.next().getKey();
      it.remove();

      fragmentManager.beginTransaction().remove(f).commit();
    }
  }
}
