package net.midevio.sessions.app.ui

// String-keyed LinkedHashMap that evicts its eldest entry once it holds more than
// 100 entries (classId 0) or 40 entries (otherwise).
internal class MetaCache<V : Any>(
  initialCapacity: Int,
  loadFactor: Float,
  accessOrder: Boolean,
  private val classId: Int,
) : LinkedHashMap<String, V>(initialCapacity, loadFactor, accessOrder) {
  /**
   * Called after each put. Returning true drops the eldest entry, so the map holds at most 100 or
   * 40 entries afterwards.
   */
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>): Boolean =
    when (classId) {
      0 -> super.size > 100
      else -> super.size > 40
    }
}
