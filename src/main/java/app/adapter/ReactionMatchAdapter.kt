/*
 * Binds rows of a reaction cursor to RecyclerView items that show a name and a round avatar. Every
 * inflated item shares the click listener given to the constructor, and binding stores each row's
 * jid and received reaction type as view tags so that listener can read them back. The avatar
 * starts as a shared default bitmap, then is replaced from the row's image URL through
 * JobExecutor, or from AvatarUtils by jid when the URL is null or empty, and the received type
 * picks its border colour.
 */
package app.adapter

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.BaseColumns
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solrivia.app.AppUtils
import com.solrivia.ui.util.AvatarUtils
import com.solrivia.ui.view.JLabel
import de.hdodenhof.circleimageview.CircleImageView
import java.net.MalformedURLException
import java.net.URL
import org.apache.android.xmpp.R
import app.asset.HttpAssetRequest
import app.image.ImageLoader
import storage.JobExecutor

class ReactionMatchAdapter(context: Context, private val mListener: View.OnClickListener) : CursorRecyclerAdapter<RecyclerView.ViewHolder>(context) {

    class ReactionViewHolder(private var mContext: Context, val mView: View) : RecyclerView.ViewHolder(mView)

    interface ReactionColumns {
        companion object ColumnProjection {
            /**
             * Column order here fixes the cursor positions used by the index constants below, so
             * reordering it means changing them too; the fragment passes this array as its query
             * projection.
             */
            val PROJECTION = arrayOf(
                    BaseColumns._ID,
                    "jid",
                    "reaction_type_received",
                    "profile_name",
                    "profile_image_url",
                    "conversation_started"
            )

            // Column positions within PROJECTION
            val JID_INDEX = 1
            val TYPE_INDEX = 2
            val NAME_INDEX = 3
            val IMAGE_URL_INDEX = 4
        }
    }

    override fun newViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val viewHolder = ReactionViewHolder(context, LayoutInflater.from(parent.context).inflate(R.layout.reaction_replies_item, parent, false))
        viewHolder.mView.setOnClickListener(mListener)
        return viewHolder
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder, context: Context, cursor: Cursor) {
        val rowHolder = holder as ReactionViewHolder

        DatabaseUtils.dumpCursor(cursor)

        val jid = cursor.getString(ReactionColumns.ColumnProjection.JID_INDEX)
        val reactionType = cursor.getInt(ReactionColumns.ColumnProjection.TYPE_INDEX)
        val imageUrl = cursor.getString(ReactionColumns.ColumnProjection.IMAGE_URL_INDEX)
        val name = cursor.getString(ReactionColumns.ColumnProjection.NAME_INDEX)

        // These keys are read back by the fragment's click listener, and the reaction type is
        // stored as a boxed Int.
        rowHolder.mView.setTag(R.string.tag_jid, jid)
        rowHolder.mView.setTag(R.string.tag_reaction_received_type, reactionType)


        var usernameLabel = rowHolder.mView.findViewById<View>(R.id.profile_name) as JLabel
        usernameLabel.text = if (AppUtils.isNotEmpty(name)) name else ""

        var profileImageView = rowHolder.mView.findViewById<View>(R.id.profile_image) as CircleImageView

        // Reset first so a recycled item does not keep the previous row's picture while the new
        // one is fetched.
        profileImageView.setImageBitmap(defaultAvatar)

        if (!imageUrl.isNullOrEmpty()) {
            try {
                val assetRequest = HttpAssetRequest(URL(imageUrl))
                JobExecutor.submit(assetRequest, ImageLoader.bindView(profileImageView))
            } catch (e: MalformedURLException) {
                Log.e(TAG, "Failed to load profile image: " + e)
            }
        } else {
            AvatarUtils.getInstance()
            AvatarUtils.loadAvatar(jid, profileImageView)
        }

        // Types 1 to 3 set a border colour and 0 throws out of binding; any other value leaves
        // whatever border the recycled item last had.
        when (reactionType) {
            1 -> profileImageView.setBorderColorResource(R.color.coral)
            2 -> profileImageView.setBorderColorResource(R.color.sky)
            3 -> profileImageView.setBorderColorResource(R.color.sun)
            0 -> throw IllegalArgumentException("Undefined reaction type.")
        }
    }

    companion object {
        private val TAG = "ReactionMatchAdapter"
        /**
         * Shared by all adapter instances; each construction decodes the drawable again and
         * replaces it.
         */
        private var defaultAvatar: Bitmap? = null
    }

    init {
        defaultAvatar = BitmapFactory.decodeResource(context.resources, R.drawable.default_user_icon)
    }
}
