/*
 * Shows a horizontal list of reaction matches, meaning rows where both a sent and a received
 * reaction exist and no conversation has started, newest first. onCreateView stores the activity
 * as context, then onViewCreated finds the views, attaches a ReactionMatchAdapter and starts
 * loader 0, whose cursor arrives in onLoadFinished. That callback sets visibility from the row
 * count and hands the cursor to the adapter, and tapping an item forwards its tagged jid to the
 * optional listener.
 */
package com.solrivia.ui.fragment

import android.app.Fragment
import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solrivia.provider.social.SocialContract
import org.apache.android.xmpp.R
import app.adapter.ReactionMatchAdapter

class ReactionMatchBarFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    lateinit var mContext: Context
    lateinit var mContainer: View
    lateinit var mDescriptionContainer: View
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: ReactionMatchAdapter
    @JvmField var listener: OnReplySelectedListener? = null

    interface OnReplySelectedListener {
        fun onReplySelected(jid: String)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.v(TAG, "onLoadFinished(loader=" + loader + ", data=" + data + ")")

        // No rows hides the whole strip, and the description shows only with exactly one row, so 3
        // rows give a visible list without it.
        mContainer.visibility = if (data.count > 0) View.VISIBLE else View.GONE
        mDescriptionContainer.visibility = if (data.count == 1) View.VISIBLE else View.GONE

        mAdapter.swapCursor(data)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed later by onViewCreated for the adapter and layout manager, and by onCreateLoader.
        mContext = activity
        return inflater.inflate(R.layout.fragment_reaction_replies, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mContainer = getView()?.findViewById<View>(R.id.reaction_replies_container) as View
        mDescriptionContainer = getView()?.findViewById<View>(R.id.reaction_replies_description_container) as View

        mRecyclerView = getView()?.findViewById<View>(R.id.recycler_view) as RecyclerView
        mRecyclerView.setHasFixedSize(true)
        mAdapter = ReactionMatchAdapter(mContext, itemClickListener)
        mRecyclerView.setAdapter(mAdapter)
        mRecyclerView.setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false))
        // LoaderManager reuses an existing loader with id 0 and redelivers its last cursor rather
        // than creating a new one.
        loaderManager.initLoader(0, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.v(TAG, "onCreateLoader(id=" + id + ", args=" + args + ")")

        // The selection has no ? placeholders, hence the null selection args, and received_at DESC
        // puts the newest reaction first.
        val uri = SocialContract.ReceivedReactionsDetails.contentUri
        // Rows where both sides reacted and no conversation has been started yet
        return CursorLoader(mContext,
                uri,
                ReactionMatchAdapter.ReactionColumns.ColumnProjection.PROJECTION,
                "reaction_type_sent  IS NOT NULL AND " +
                        "reaction_type_sent  != 0 AND " +
                        "reaction_type_received IS NOT NULL AND " +
                        "reaction_type_received != 0 AND " +
                        "conversation_started IS NOT NULL AND " +
                        "conversation_started == 0",
                null,
                "received_at DESC")
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.v(TAG, "onLoaderReset(loader=" + loader + ")")
        // Drops the adapter's reference so the old cursor is not used after the loader closes it.
        mAdapter.swapCursor(null)
    }

    private val itemClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // These tags are written by ReactionMatchAdapter.bindViewHolder, and a view without
            // them would fail these casts.
            val jid = view.getTag(R.string.tag_jid) as String
            val reactionType = view.getTag(R.string.tag_reaction_received_type) as Int

            listener?.onReplySelected(jid)
        }
    }

    companion object {
        private val TAG = "ReactionMatchBarFrag"
    }
}
