/*
 * Shows the stored push message log from the push listener service as a plain list, one row per
 * line of the log text. The title is assigned directly rather than through setTitle.
 */
package app.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrivia.app.App;
import com.solrivia.comm.push.fcm.FcmMessageListenerService;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import org.apache.android.xmpp.R;

public final class PushLogFragment extends AbstractBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push_log, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        title = "Push log";

        final ListView listView = rootView.findViewById(R.id.inspect_push_log);
        // TextUtils.split returns an empty array for empty text, so an empty log gives an empty
        // list instead of one blank row.
        final String[] lines = TextUtils.split(FcmMessageListenerService.getPushLog(), "\n");

        listView.setAdapter(new ArrayAdapter<>(App.context, R.layout.push_log_list_item, lines));
    }
}
