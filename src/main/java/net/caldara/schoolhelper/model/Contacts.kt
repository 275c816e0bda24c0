/*
 * Describes a contact, and is Serializable so it can be put into a Bundle or an Intent; available
 * and easemob can change after creation.
 */
package net.caldara.schoolhelper.model

import java.io.Serializable

data class Contacts(
        val uid: Long,
        val name: String,
        val avatar: String,
        val phone: String,
        var available: Boolean,
        var easemob: String): Serializable
