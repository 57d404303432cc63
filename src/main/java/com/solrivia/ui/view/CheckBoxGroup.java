/*
 * Binds a set of checkboxes found by id under one parent view, colouring each box's text by its
 * checked state and recolouring it on every click. After a click recolours the box, every
 * registered CheckGroupListener is told the group changed, in the order the listeners were added.
 * Nothing is sent at construction.
 */
package com.solrivia.ui.view;

import android.view.View;
import android.widget.CheckBox;

import com.solrivia.app.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.android.xmpp.R;

public final class CheckBoxGroup {

    /**
     * A HashSet, so iteration order is unspecified and a repeated id yields a single entry.
     */
    public final Set<CheckBox> boxes = new HashSet<CheckBox>();
    final List<CheckGroupListener> listeners = new ArrayList<CheckGroupListener>();

    private CheckBoxGroup(final View parent, final int... checkBoxIds) {
        for (int id : checkBoxIds) {
            final CheckBox box = (CheckBox)parent.findViewById(id);
            box.setTextColor(colorFor(box));
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CheckBox box = (CheckBox)view;
                    box.setTextColor(colorFor(box));
                    for (CheckGroupListener listener : listeners) {
                        listener.onGroupChanged();
                    }
                }
            });
            boxes.add(box);
        }
    }

    public CheckBoxGroup(final View parent,
        final CheckGroupListener groupListener,
        final int... checkBoxIds) {
        this(parent, checkBoxIds);
        addListener(groupListener);
    }

    public final void addListener(final CheckGroupListener listener) {
        listeners.add(listener);
    }

    /**
     * Checked boxes get R.color.black and unchecked ones R.color.text, both resolved through
     * App.context resources.
     */
    static int colorFor(CheckBox checkBox) {
        return App.context.getResources().getColor(checkBox.isChecked()
            ? R.color.black : R.color.text);
    }

    public interface CheckGroupListener {
        void onGroupChanged();
    }
}
