/*
 * Account removal screen. A ConfirmButton with an AllChecked rule manages four acknowledgement
 * checkboxes and a confirm button whose label counts the checked boxes. Pressing confirm opens
 * UnregisterDialog only while the XMPP connection is up; otherwise it shows the internet problem
 * toast. The cancel button navigates back through the activity, and a sticker fills the header
 * image.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.database.StickerDao;
import app.dialogs.UnregisterDialog;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.StickerUtils;
import com.solrivia.ui.view.CheckBoxGroup;
import com.solrivia.ui.view.ConfirmButton;
import com.solrivia.ui.view.JButton;

import org.apache.android.xmpp.R;

public final class UnregisterFragment extends AbstractBaseFragment {
    /**
     * The ids of the four checkbox rows. The array's length is the total shown in the button
     * label.
     */
    private static final int[] unregisterItemIds = new int[]{R.id.unregister_item_1, R.id.unregister_item_2, R.id.unregister_item_3, R.id.unregister_item_4};
    private ConfirmButton unregisterController;

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return layoutinflater.inflate(R.layout.fragment_unregister, viewgroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        screenTag = "unregister";
        unregisterController = new ConfirmButton(getActivity(), view, unregisterItemIds, new ConfirmButton.AllChecked(), new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (XmppManager.getInstance().isConnected()) {
                    new UnregisterDialog().show(getFragmentManager(), "UnregisterConfirmDialog");
                } else {
                    DialogUtils.showToast(getString(R.string.internet_problem_message));
                }
            }
        });
        // Each check change recounts the boxes so the label stays current.
        unregisterController.checkGroup.addListener(new CheckBoxGroup.CheckGroupListener() {
            @Override
            public final void onGroupChanged() {
                updateConfirmText();
            }
        });
        // Sets the first label before any box changes, for example built from 0 and 4.
        updateConfirmText();
        setTitle(R.string.topbar_unregister_title);
        // Its return value is not used; the call only comes before the static sticker lookup
        // below.
        StickerDao.getInstance();
        StickerUtils.loadSticker(
                StickerDao.getSticker("girl_15"),
                (ImageView) view.findViewById(R.id.unregister_image),
                null,
                false,
                0);
        ((JButton) view.findViewById(R.id.unregister_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The click can arrive after the fragment has left its activity, and then
                // getActivity returns null.
                ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null) {
                    activity.onBackNavigate();
                }
            }
        });
        refreshConnectionStatus();
    }

    /**
     * Recounts the checked boxes on every call and fills the format's two slots with that count
     * and the total. For example, two checked boxes give arguments formatted from 2 and 4.
     */
    private void updateConfirmText() {
        String format = getResources().getString(R.string.unregister_positive_button_text_v2);
        Object[] objArr = new Object[2];
        int checked = 0;
        for (CheckBox cb : unregisterController.checkGroup.boxes) {
            if (cb.isChecked()) {
                checked++;
            }
        }
        objArr[0] = AppUtils.formatInt(checked);
        objArr[1] = AppUtils.formatInt(unregisterItemIds.length);
        unregisterController.confirmButton.setText(String.format(format, objArr));
    }
}
