package com.taldarix.nightfront.app

import com.taldarix.nightfront.store.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Notices for the user, shown in the main window: what could not be done, and why. Not logged. */
object Notices {
    data class Notice(val subject: String, val reason: String, val text: String? = null) {
        override fun toString(): String = text ?: "Could not save $subject: $reason."
    }

    private val notices = MutableStateFlow<List<Notice>>(emptyList())

    /** Every notice posted in this run, oldest first. */
    val posted: StateFlow<List<Notice>> = notices.asStateFlow()

    fun of(subject: String, reason: String): Notice = Notice(subject, reason)

    fun post(notice: Notice) = notices.update { it + notice }

    /** Posts [text] about the store [session]; a notice of the same [key] and store replaces the earlier one. */
    fun post(session: Session, key: String, text: String) =
        notices.update { list -> list.filterNot { it.subject == session.name && it.reason == key } + Notice(session.name, key, text) }
}
