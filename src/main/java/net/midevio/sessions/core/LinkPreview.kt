package net.midevio.sessions.core

/**
 * The unfurl pipeline: which URLs to fetch a preview for, and turning a
 * fetched page's HTML into a [LinkMeta] card.
 */
object LinkPreview {

    val META = Regex("""<meta\s+([^>]*?)/?>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val ATTR = Regex("""([a-zA-Z:_-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
    val TITLE = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Size of the HTML window scanned when the page has no `</head>`. */
    private const val HTML_CAP = 200_000

    /**
     * Hosts unfurling must never fetch: loopback / link-local / RFC1918 /
     * `.local` / `.internal`, bracketed IPv6 and `0.0.0.0`. Textual only.
     */
    val PRIVATE_HOST =
        Regex("""^(localhost|.*\.local|.*\.internal|127\..*|10\..*|192\.168\..*|172\.(1[6-9]|2\d|3[01])\..*|169\.254\..*|\[.*]|0\.0\.0\.0)$""")
    val ENTITIES = mapOf(
        "&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"",
        "&#39;" to "'", "&#x27;" to "'", "&apos;" to "'", "&nbsp;" to " ",
    )

    /** True when [url] is http(s) and its host is worth fetching a preview for. */
    fun previewable(url: String): Boolean {
        val m = Regex("""^https?://([^/:?#]+)""", RegexOption.IGNORE_CASE).find(url) ?: return false
        val host = m.groupValues[1].lowercase()
        if (host == "media.assets.example") return false
        return !PRIVATE_HOST.matches(host)
    }

    /** Best-effort bare host for the card byline. */
    fun hostOf(url: String): String =
        Regex("""^https?://([^/:?#]+)""", RegexOption.IGNORE_CASE).find(url)
            ?.groupValues?.get(1)?.removePrefix("www.") ?: url

    /**
     * Parse fetched [html] (for [url]) into a card, or `null` when the page
     * yields no usable title. Checks `og:`/`twitter:` meta then falls back to
     * `<title>`; `http://` and `https://` images pass through, `//` hosts get
     * https, `/` paths resolve against [url]'s origin and anything else
     * against [url]'s directory.
     */
    fun parse(url: String, html: String): LinkMeta? {
        val head = html.substringBefore("</head>", html.take(HTML_CAP))
        val meta = HashMap<String, String>()
        META.findAll(head).forEach { m ->
            val attrs = ATTR.findAll(m.groupValues[1]).associate { a ->
                a.groupValues[1].lowercase() to (a.groupValues[2].ifEmpty { a.groupValues[3] })
            }
            val key = attrs["property"] ?: attrs["name"] ?: return@forEach
            val content = attrs["content"] ?: return@forEach
            meta.putIfAbsent(key.lowercase(), content)   // first occurrence wins
        }
        val title = clean(
            meta["og:title"] ?: meta["twitter:title"]
                ?: TITLE.find(head)?.groupValues?.get(1) ?: return null,
        )
        if (title.isEmpty()) return null

        fun resolveImage(raw: String): String? {
            val img = clean(raw)
            return when {
                img.startsWith("http://") || img.startsWith("https://") -> img
                img.startsWith("//") -> "https:$img"
                img.startsWith("/") ->
                    "${Regex("""^https?://[^/]+""").find(url)?.value.orEmpty()}$img"
                else -> "${url.substringBeforeLast('/')}/$img"
            }
        }

        return LinkMeta(
            url = url,
            host = hostOf(url),
            title = title,
            description = (meta["og:description"] ?: meta["twitter:description"] ?: meta["description"])
                ?.let { clean(it) }?.ifEmpty { null },
            image = (meta["og:image"] ?: meta["og:image:url"] ?: meta["twitter:image"])?.let { resolveImage(it) },
        )
    }

    /** Decode the entities a page actually ships in attribute values and collapse whitespace. */
    fun clean(s: String): String {
        var out = s.trim().replace(Regex("\\s+"), " ")
        ENTITIES.forEach { (k, v) -> out = out.replace(k, v) }
        out = out.replace(Regex("&#(\\d+);")) { it.groupValues[1].toIntOrNull()?.let { c -> String(Character.toChars(c)) } ?: "" }
        return out.trim()
    }
}
