/*
 * Adds a transfer progress wheel to message rows. initTransfer runs initViews and then finds the
 * wheel in the row. bind runs the shared bind and then calls onProgress(0). onProgress reads the
 * bound record back from the content view tag and acts on its senderId: 0 or 100 hides the wheel,
 * while 50 shows it spinning at the given percent.
 */
package app.chat.rows;

import android.view.View;

import app.chat.model.MessageRec;

import com.solrivia.ui.view.ProgressWheel;

import org.apache.android.xmpp.R;

abstract class ProgressMessageHolder extends MessageHolder {

	protected ProgressWheel progressWheel;

	public void onProgress(final int progress) {
		// Zero returns at once, so the call made from bind leaves the wheel unchanged.
		if (progress == 0) {
			return;
		}

		if (progressWheel != null) {
			final MessageRec m = (MessageRec) contentView.getTag();
			// Any senderId other than 0, 50 or 100 leaves the wheel untouched.
			switch (m.senderId) {
				case 0 :
				case 100 :
					progressWheel.stopSpinning();
					progressWheel.setVisibility(View.GONE);
					break;
				case 50 :
					progressWheel.setVisibility(View.VISIBLE);
					progressWheel.startSpinning();
					// percent to degrees of the wheel
					progressWheel.setProgress((int) (3.6 * progress));
					break;
			}

		}

	}

	protected static void initTransfer(final ProgressMessageHolder holder, final MessageListAdapter rowContext,
			final View row) {
		initViews(holder, rowContext, row);
		holder.progressWheel = (ProgressWheel) row.findViewById(R.id.transferProgress);
	}

	@Override
	protected final void bind(final MessageRec rec) {
		super.bind(rec);
		onProgress(0);
	}
}
