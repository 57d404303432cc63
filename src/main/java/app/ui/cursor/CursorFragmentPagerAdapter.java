package app.ui.cursor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import g.b_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pages are cursor rows, and every row needs an integer "_id" column. itemIds maps each
 * instantiated item to its row id, and idPositions maps row ids to current positions.
 */
public abstract class CursorFragmentPagerAdapter extends b_2 {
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
  public final int b(Object object) {
    // -2: item position not found
    Integer id = itemIds.get(object);
    if (id == null || idPositions == null) {
      return -2;
    }

    return idPositions.get(id, -2);
  }

  @Override
  public final Fragment a(int position) {
    if (!cursorValid) {
      return null;
    }
    cursor.moveToPosition(position);
    return createFragment(cursor);
  }

  @Override
  public final void a(ViewGroup container, int position, Object object) {
    // The mapping is dropped first so later position lookups no longer see this item.
    itemIds.remove(object);
    super.a(container, position, object);
  }

  @Override
  public final Object a(ViewGroup container, int position) {
    if (!cursorValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if (!cursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    // The row id is stored with the item so b can find its new position after a swap.
    Integer key = cursor.getInt(idColumn);
    Object insantiatedItem = super.a(container, position);
    itemIds.put(insantiatedItem, key);

    return insantiatedItem;
  }

  @Override
  public final int c() {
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
      d();
    }

    return oldCursor;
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
