package net.midevio.sessions.app.ui

/** Content type lookup for lazy list items: reads the item and reports no content type. */
class ChatBodyItemGetter(val items: List<*>, val classId: Int) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        when (classId) {
            0 -> items[index]
            1 -> items[index]
            else -> items[index]
        }
        // items[index] only enforces the bounds check; every item reports the same null content
        // type.
        return null
    }

}
