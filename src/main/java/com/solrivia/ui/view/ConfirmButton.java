/*
 * Drives the state of a confirm button from which checkboxes in a group are checked, and runs an
 * action when the button is pressed. At construction the button state is set to false through
 * ThemeHelper. Each checkbox click then passes the CheckCondition result for the whole group to
 * ThemeHelper.setButtonState. Pressing the button gathers the checked boxes into a fresh set and
 * hands it, with the button, to the ConfirmAction.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.solrivia.ui.util.ThemeHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.android.xmpp.R;

public final class ConfirmButton {

    public Context context;

    public final CheckBoxGroup checkGroup;
    public final JButton confirmButton;

    public ConfirmButton(final Context context,
        final View parent,
        final int[] checkBoxIds,
        final CheckCondition condition,
        final View.OnClickListener action) {
        // Uses the fixed button id R.id.unregister_confirm and adapts a plain click listener,
        // which ignores the checked set.
        this(context, parent, checkBoxIds, R.id.unregister_confirm, condition, new ConfirmAction() {
            @Override
            public final void onConfirm(Button button, Set<CheckBox> checked) {
                action.onClick(button);
            }
        });
    }

    public ConfirmButton(final Context context,
        final View parent,
        final int[] checkBoxIds,
        final int confirmButtonId,
        final CheckCondition condition,
        final ConfirmAction action) {
        // The listener reads checkGroup and confirmButton, which are only assigned later in this
        // constructor; it runs on checkbox clicks, after construction has finished.
        checkGroup = new CheckBoxGroup(parent, new CheckBoxGroup.CheckGroupListener() {
            @Override
            public final void onGroupChanged() {
                ThemeHelper.setButtonState(context, confirmButton, condition.test(checkGroup));
            }
        }, checkBoxIds);
        confirmButton = (JButton)parent.findViewById(confirmButtonId);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // collect the currently checked boxes
                Set<CheckBox> checked = new HashSet<CheckBox>();
                // Re-reads each box at click time, so the set reflects the state at the moment of
                // confirming.
                for (CheckBox box : checkGroup.boxes) {
                    if (box.isChecked()) {
                        checked.add(box);
                    }
                }
                action.onConfirm((Button)view, checked);
            }
        });

        this.context = context;
        ThemeHelper.setButtonState(this.context, confirmButton, false);
    }

    public static final class AnyChecked implements CheckCondition {

        @Override
        public final boolean test(CheckBoxGroup group) {
            // Returns true on the first checked box, so an empty group yields false.
            for (CheckBox box : group.boxes) {
                if (box.isChecked()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class AllChecked implements CheckCondition {

        @Override
        public final boolean test(CheckBoxGroup group) {
            // Returns false on the first unchecked box, so an empty group yields true.
            for (CheckBox box : group.boxes) {
                if (!box.isChecked()) {
                    return false;
                }
            }
            return true;
        }
    }

    public interface CheckCondition {
        boolean test(CheckBoxGroup group);
    }

    public interface ConfirmAction {
        void onConfirm(Button button, Set<CheckBox> checked);
    }
}
