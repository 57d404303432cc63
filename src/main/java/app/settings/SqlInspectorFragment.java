/*
 * Debug screen that lists the database's table names. When a name is tapped, every row of that
 * table is written to the debug log, one line per row. Each tap runs a new query for all columns
 * and rows, walks the cursor from the first row to the last, then closes it.
 */
package app.settings;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.database.DatabaseHelper;

import com.solrivia.app.App;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import java.util.List;

import org.apache.android.xmpp.R;

public final class SqlInspectorFragment extends AbstractBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sql_inspector, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        final ListView listView = rootView.findViewById(R.id.inspect_sql_list);
        // Names are fetched once, when the view is created; the list does not refresh if tables
        // change later.
        final List<String> tableNames = DatabaseHelper.getWrapper().getTableNames("table");

        listView.setAdapter(new ArrayAdapter<>(App.context, android.R.layout.simple_list_item_1, tableNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the item id equals the position, so id indexes tableNames.
                // The null arguments select all columns and rows, unsorted.
                final Cursor cursor = DatabaseHelper.getWrapper().query(tableNames.get((int) id), null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Log.d("SqlInspectorFragment", DatabaseUtils.dumpCurrentRowToString(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        });
    }
}
