/*
 * Builds the session list items in a fixed order: an optional error banner, then exactly one of a
 * loading item, an empty message or the session rows, then optional nav keys, and a build item
 * last. A null frame selects loading, and a non-null frame with no sessions selects the empty
 * message. Fixed "__" keys give the non-session items stable identity across rebuilds.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Session
import net.midevio.sessions.core.StateFrame

/** Items of the session list: error banner, loading or empty state, the sessions, nav keys and build info. */
internal fun sessionListContent(
	frame: StateFrame?,
	errorText: State<String?>,
	model: SessionsViewModel,
	loading: State<String?>,
	sessions: State<List<Session>>,
	showNav: Boolean,
	expanded: Boolean,
	onSelect: (Session) -> Unit,
	selectedSession: State<String?>,
	menuSessionId: MutableState<String?>,
	renameSessionId: MutableState<String?>,
	voteSessionId: MutableState<String?>,
	prioritySessionId: MutableState<String?>,
	mergeSessionId: MutableState<String?>,
	splitSessionId: MutableState<String?>,
	closeSessionId: MutableState<String?>,
	showNavKeys: State<Boolean>,
): LazyListScope.() -> Unit = {
	if (errorText.value != null) {
		item(
			key = "__error",
			contentType = null,
		) {
			// Dismissing calls model.toast(null); the banner stays as long as errorText is
			// non-null.
			ErrorBanner(text = errorText.value, onDismiss = { model.toast(null) }, modifier = Modifier)
		}
	}
	if (frame == null) {
		item(
			key = "__loading",
			contentType = null,
		) {
			Loading(message = loading.value)
		}
	} else if (sessions.value.isEmpty()) {
		item(
			key = "__empty",
			contentType = null,
		) {
			EmptySessionsMessage()
		}
	} else {
		val list = sessions.value
		// Session ids are the item keys, so they must be unique; a lazy list throws on duplicate
		// keys.
		items(list, key = { it.sessionId }) { session ->
			SessionListItem(
				session = session,
				showNav = showNav,
				frame = frame,
				expanded = expanded,
				model = model,
				onSelect = onSelect,
				selected = selectedSession.value,
				menuSessionId = menuSessionId,
				renameSessionId = renameSessionId,
				voteSessionId = voteSessionId,
				prioritySessionId = prioritySessionId,
				mergeSessionId = mergeSessionId,
				splitSessionId = splitSessionId,
				closeSessionId = closeSessionId,
			)
		}
		// Example: one session, or showNavKeys false, gives no nav item.
		if (sessions.value.size > 1 && showNavKeys.value) {
			item(
				key = "__nav",
				contentType = null,
				content = navKeysItem(showNav, selectedSession),
			)
		}
	}
	item(
		key = "__build",
		contentType = null,
	) {
		// This is added in every branch, so it is always the last item.
		Build()
	}
}
