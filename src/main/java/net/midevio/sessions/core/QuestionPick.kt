/*
 * Picked labels plus a nullable other string; this class is not @Serializable.
 */
package net.midevio.sessions.core

data class QuestionPick(val labels: List<String>, val other: String?)
