/*
 * Supplies rows for a list widget from the mutable profiles list, each row showing a profile
 * picture and display name. getView reuses a recycled row when one is passed in, resets its image
 * before loading, and fetches a picture only for profiles with a positive id. Every row is enabled
 * and all rows share one view type.
 */
package app.feed.adapter

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.squareup.picasso.Picasso
import rocks.castl.castl.R
import rocks.castl.castl.model.api.Profile

class ProfileListAdapter constructor(private val context: Context) : ListAdapter {
    /**
     * getCount, getItem and getView all read this list by position.
     */
    var profiles: ArrayList<Profile> = arrayListOf()
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Profile {
        return profiles[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, which matches hasStableIds returning false.
        return position.toLong()
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {

    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {

    }

    override fun getCount(): Int {
        return profiles.size
    }

    override fun isEmpty(): Boolean {
        return profiles.isEmpty()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.view_join_clan_profile_entry, null)
        }

        //GET PROFILE IMAGE
        view!!.findViewById<ImageView>(R.id.profile_pic).let { imageView ->
            Picasso.get().cancelRequest(imageView)
            // A recycled row may still show, or be loading, the previous profile's picture;
            // cancelling and clearing first keeps it from appearing next to the new name.
            imageView.setImageBitmap(null)
            // Profiles with id 0 or below keep the blank image.
            if (profiles[position].id > 0) {
                Picasso.get()
                        .load(profiles[position]
                                .getProfilePic(context)
                                .urls
                                .square)
                        .into(imageView)
            }
        }

        //SET PROFILE NAME
        val name = view.findViewById<TextView>(R.id.profile_name)
        name.text = profiles[position].displayName

        return view
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
