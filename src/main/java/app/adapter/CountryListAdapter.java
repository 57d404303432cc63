/*
 * Lists country entries, where the text before the first ';' of each entry is the row title, and
 * highlights the row whose title equals the user's stored countryName. A new row is inflated for
 * every position. Each row is tagged with its full entry string and uses the fragment as its click
 * listener.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.UserRec;

import com.solrivia.ui.fragment.profile.CountryChooserFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;

public final class CountryListAdapter extends BaseAdapter {
    private final Context context;
    private final CountryChooserFragment listener;
    private final List<String> items = new ArrayList<>();

    public CountryListAdapter(final Context context, final List<String> countries,
                              final CountryChooserFragment listener) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list are not shown.
        items.clear();
        items.addAll(countries);

        this.context = context;
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so an id moves with its entry whenever the list order changes.
        return position;
    }

    @Override
    @SuppressLint("ViewHolder")
    public final View getView(int position, View convertView, ViewGroup parent) {
        final String country = items.get(position);
        final View rowView =
                LayoutInflater.from(context).inflate(R.layout.select_country_row,
                        parent, false);

        final TextView titleView = (TextView) rowView.findViewById(R.id.c_name);
        final LinearLayout rowContent = (LinearLayout) rowView.findViewById(R.id.row_content);

        // "France;FR" shows "France". A string made only of separators, such as ";", splits to
        // zero parts, so the raw string is shown instead.
        final String[] splitCountry = country.split(";");
        if (splitCountry.length > 0) {
            titleView.setText(splitCountry[0]);
        } else {
            titleView.setText(country);
        }
        final UserRec userRec = UserRec.getInstance();

        // Highlights the entry whose name is the user's countryName. Views are never reused, so no
        // reset branch is needed.
        if (userRec.countryName.equals(country.split(";")[0])) {
            rowContent.setBackgroundColor(context.getResources().getColor(R.color.white_pressed));
        }

        rowView.setOnClickListener(listener);
        // The tag carries the whole entry, including the parts after ';', so the click listener
        // receives all of them.
        rowView.setTag(country);

        return rowView;
    }
}
