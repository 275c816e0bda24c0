/*
 * Lists contacts with an avatar, a name and a chat button, and passes the tapped contact to the
 * callback given at construction. updateItem changes fields on the shared Contacts objects in
 * place rather than replacing list entries. As a result, the chat callback later receives the
 * updated availability and easemob values.
 */
package net.caldara.schoolhelper.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso
import com.dornemex.anke.framework.inflate

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_contact_item.view.*

import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.model.Contacts

class ContactAdapter(private val contacts: List<Contacts>, private val chatBtnListener: (Contacts) -> Unit) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(contacts[position], chatBtnListener)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return ContactViewHolder(parent.inflate(R.layout.view_contact_item))
    }

    /**
     * Only the first contact with this uid is changed, so duplicates keep their old values. If no
     * contact matches, nothing changes, but the whole list is still redrawn.
     */
    fun updateItem(uid: Long, available: Boolean, easemob: String) {
        contacts.firstOrNull{ it.uid == uid }?.let {
            it.available = available
            it.easemob = easemob
        }

        notifyDataSetChanged()
    }

    class ContactViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: Contacts, chatBtnListener: (Contacts) -> Unit) {
            // Shows user_icon when there is no avatar or it fails to load; successful loads are
            // cropped to a circle.
            Picasso.with(containerView.context).load(item.avatar.takeIf { it.isNotBlank() }).placeholder(R.drawable.user_icon).error(R.drawable.user_icon).transform(CropCircleTransformation()).into(containerView.iv_avatar)
            containerView.tv_contact_name.text = item.name
            // Each bind replaces the previous listener, so a recycled row always reports the
            // contact it currently shows.
            containerView.btn_chat.setOnClickListener {
                chatBtnListener(item)
            }
        }
    }
}
