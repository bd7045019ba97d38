/*
 * Renders chat media as Compose UI: file cards, inline images with a full-screen viewer,
 * link-preview cards, poll-option pictures and the strip of staged attachments. Images and preview
 * metadata come from background fetches through one lazily built client, `safeHttp`. Results are
 * kept in two shared caches, each read and written while holding a lock on the cache itself. Each
 * loader composable seeds its state from the cache, fetches only when the entry is missing and
 * loading is allowed, then stores the result before publishing it. A failed fetch leaves the state
 * null, so callers fall back to a plain link or to nothing.
 */
package net.midevio.sessions.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import net.midevio.kit.core.Markdown
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.LinkMeta
import net.midevio.sessions.core.LinkPreview
import net.midevio.sessions.core.PublicOnly

/**
 * Null until the first `safeHttp` call; only read or written while holding `httpLock`.
 */
private var guardedClient: OkHttpClient? = null
private val httpLock = Any()

// Access-ordered in-memory caches, shared across the chat; the least recently used entry goes past
// 40 images or 100 previews.
internal val imageCache = MetaCache<ImageBitmap>(16, 0.75f, true, 1)
/**
 * Holds values typed as `Any`; `LinkPreviewCard` reads entries back with `as? LinkMeta`, so a
 * missing entry and an entry of another type both read as null.
 */
internal val metaCache = MetaCache<Any>(16, 0.75f, true, 0)

/** The app's HTTP client wrapped by [PublicOnly], built once on first use. */
internal fun safeHttp(): OkHttpClient = synchronized(httpLock) {
    // The lock makes concurrent first callers on IO threads share one wrapper; every later call
    // returns the stored instance.
    guardedClient ?: run {
        // Throws when no platform is installed; both loaders call this inside `runCatching`, so
        // the fetch simply yields null.
        val app = Platform.current ?: throw IllegalStateException("Platform.install() not called")
        PublicOnly.wrap(app.http).also { guardedClient = it }
    }
}

/** A tappable card for a non-image file: the file's name (or its type), and a hint to open it. */
@Composable
fun ChatFileCard(url: String, ext: String, name: String?, style: TextStyle, sentColor: Color) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.clip(shape).background(Color.Black.copy(alpha = 0.18f), RectangleShape)
            .clickable(onClickLabel = "Open file", role = Role.Button) { Platform.current?.openUrl(url) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative, so it has no content description; the texts beside it carry the meaning.
        Icon(Ic.Attach, contentDescription = null, modifier = Modifier.size(20.dp), tint = Seq1.Teal)
        Column {
            // Falls back to the type when the name is null, e.g. ext "pdf" gives "PDF file".
            Text(
                name ?: (ext.uppercase(Locale.ROOT) + " file"),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = style,
            )
            // The type moves to this line only when a name took the title, e.g. "PDF · tap to
            // open"; otherwise the title already shows it and this reads "Tap to open".
            Text(
                if (name != null) ext.uppercase(Locale.ROOT) + " · tap to open" else "Tap to open",
                color = sentColor,
                style = style.copy(fontSize = style.fontSize * 0.85f),
            )
        }
    }
}

/**
 * Shows an image URL inline once it loads. Loading is allowed only when the caller passes
 * `trusted` or the host is cdn.example; otherwise the URL stays a tappable link.
 */
@Composable
fun ChatImage(url: String, style: TextStyle, trusted: Boolean) {
    // The host comparison ignores case, so "CDN.Example" also counts as loadable.
    val loadable = trusted || LinkPreview.hostOf(url).equals("cdn.example", ignoreCase = true)
    // Null while loading, when not loadable, or when the bytes don't decode; all three take the
    // link branch.
    val img = rememberChatBitmap(url, loadable)
    val viewer = remember { mutableStateOf(false) }
        if (img == null) {
            // plain link until opted in (or if it wasn't an image after all)
            Text(buildAnnotatedString {
                // The URL annotation makes the text itself open the link when tapped.
                withLink(LinkAnnotation.Url(url)) {
                    withStyle(SpanStyle(color = Seq1.Teal, textDecoration = TextDecoration.Underline)) { append(url) }
                }
            }, style = style)
        } else {
            // the inline view is cropped; tapping it opens a full-screen Fit viewer.
            BoxWithConstraints {
                // Width over height, e.g. 1200×800 gives 1.5; a zero height falls back to 16:9.
                val aspect = if (img.height > 0) img.width.toFloat() / img.height else 16f / 9f
                // In a container wider than 360dp the image takes 75% of the width (400dp gives
                // 300dp); narrower containers use the full width.
                Box(
                    Modifier.fillMaxWidth(if (maxWidth > 360.dp) 0.75f else 1f).aspectRatio(aspect)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.18f), RectangleShape)
                        .clickable(role = Role.Image, onClickLabel = "Show full screen") { viewer.value = true },
                        contentAlignment = Alignment.Center,
                ) {
                    // The box already has the image's aspect ratio, so Crop fills it without
                    // distortion.
                    Image(img, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                }
            }
            // Closing the viewer clears the flag, which removes the dialog on the next
            // recomposition.
            if (viewer.value) ImageViewer(url, img) { viewer.value = false }
        }
}

/**
 * A full-screen dialog that shows the whole image letterboxed on black; a tap anywhere or on the X
 * calls `onClose`.
 */
@Composable
fun ImageViewer(url: String, img: ImageBitmap, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog span the whole screen instead of a
    // centered panel.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The image inside has no click handler of its own, so a tap on the image also reaches
        // this box and closes the viewer.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClickLabel = "Close", role = Role.Button, onClick = onClose), contentAlignment = Alignment.Center) {
            Image(img, contentDescription = "Image: $url", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // A separate close control in the top-end corner, so there is a clear target besides
            // the background.
            Icon(
                Ic.X,
                contentDescription = "Close",
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(32.dp).clickable(
                    onClickLabel = "Close", role = Role.Button, onClick = onClose,
                ),
            )
        }
    }
}

/** A rounded link-preview card. Previews are cached per URL across recompositions. */
@Composable
internal fun LinkPreviewCard(url: String, style: TextStyle, sentColor: Color, trusted: Boolean) {
    // A cached preview renders on the first frame without a fetch.
    val initial = synchronized(metaCache) { metaCache[url] as? LinkMeta }
    // Keyed on url and trusted, so a new URL or a later trust restarts the fetch. Until metadata
    // exists, the whole card renders nothing and returns early.
    val meta = produceState(initial, url, trusted) {
        // An untrusted URL is never fetched, so unless a preview was already cached the card stays
        // empty.
        if (value != null || !trusted) return@produceState
        // Any exception from `safeHttp` or the fetch becomes null; the state then stays null and
        // the card renders nothing until `url` or `trusted` changes.
        val fetched = withContext(Dispatchers.IO) {
            runCatching { LinkPreview.fetch(safeHttp(), url) }.getOrNull()
        } ?: return@produceState
        // Cached before publishing, so other cards with the same URL pick it up from `initial`.
        synchronized(metaCache) { metaCache[url] = fetched }
        value = fetched
    }.value ?: return

    // The preview's image URL is loaded as trusted, whatever its host, once the metadata has been
    // fetched.
    val img = meta.image?.let { rememberChatBitmap(it, true) }
    // Capped at 360dp wide; the whole card opens the link through the platform.
    Column(
        Modifier.widthIn(max = 360.dp).clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.18f), RectangleShape)
            .clickable(onClickLabel = "Open link", role = Role.Button) { Platform.current?.openUrl(url) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (img != null)
            // 1.91:1 banner, e.g. 360dp wide gives about 188dp tall; omitted when there is no
            // image or it hasn't loaded.
            Image(img, contentDescription = null, modifier = Modifier.fillMaxWidth().aspectRatio(1.91f), contentScale = ContentScale.Crop)
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(meta.title, maxLines = 3, overflow = TextOverflow.Ellipsis, style = style.copy(fontWeight = FontWeight.Bold))
            val description = meta.description
            // Optional; shown slightly smaller and in the secondary color when present.
            if (description != null) Text(description, color = sentColor, maxLines = 3, overflow = TextOverflow.Ellipsis, style = style.copy(fontSize = style.fontSize * 0.9f))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ic.Link, contentDescription = null, modifier = Modifier.size(12.dp), tint = sentColor)
                // A small link glyph and the host close the card.
                Text(meta.host, color = sentColor, maxLines = 1, style = style.copy(fontSize = style.fontSize * 0.85f))
            }
        }
    }
}

/** A poll-option picture. Only a first-party asset host loads; others render nothing so an untrusted URL never auto-fetches. */
@Composable
fun OptionPicture(url: String, label: String) {
    // Any host other than cdn.example returns before composing anything.
    if (!LinkPreview.hostOf(url).equals("cdn.example", ignoreCase = true)) return
    // Uses the default `trusted = true`, since the host has already passed the check above.
    val img = rememberChatBitmap(url)
    val viewer = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // A fixed 54×72dp portrait frame shows a faint placeholder while loading; it becomes tappable
    // only after the image loads.
    Box(
        Modifier.size(54.dp, 72.dp).clip(shape).background(Seq1.Display.copy(alpha = 0.06f), RectangleShape)
            .border(1.dp, Seq1.Display.copy(alpha = 0.15f), shape)
            .clickable(enabled = img != null, role = Role.Image, onClickLabel = "Show $label full screen") { viewer.value = true },
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) Image(img, contentDescription = "Picture of $label", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    // Needs a loaded bitmap, so the viewer can't open on an empty frame.
    if (viewer.value && img != null) ImageViewer(url, img) { viewer.value = false }
}

/** Strip of attachments staged above the composer: small thumbnails (or the attachment glyph for
 *  non-images) with a remove button. A trailing pulsing square shows an upload in progress. */
@Composable
fun StagedAttachments(staged: SnapshotStateList<Attachment>, uploading: Boolean) {
    // With nothing staged and no upload, no row or padding is added.
    if (staged.isEmpty() && !uploading) return
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(start = 10.dp, top = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Removing from the snapshot list recomposes the strip without that item.
        staged.forEach { a ->
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Seq1.Display.copy(alpha = 0.08f), RectangleShape)) {
                // Treated as an image if the MIME type starts with "image/" (e.g. "image/png") or
                // if `Markdown.imageUrl` accepts the URL. Otherwise nothing is fetched and the
                // glyph is shown.
                val img = if (a.mime.startsWith("image/") || Markdown.imageUrl(a.url) != null) rememberChatBitmap(a.url) else null
                if (img != null) Image(img, contentDescription = "Attachment", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(Ic.Attach, contentDescription = "Attachment", modifier = Modifier.align(Alignment.Center).size(22.dp), tint = Seq1.Display.copy(alpha = 0.5f))
                // Small circular remove button overlaid on the thumbnail's top-end corner.
                Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(18.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape).clickable(onClickLabel = "Remove attachment", role = Role.Button) { staged.remove(a) }, contentAlignment = Alignment.Center) {
                    Icon(Ic.X, contentDescription = "Remove", modifier = Modifier.size(11.dp), tint = Color.White)
                }
            }
        }
        // trailing ghosted square while an upload is in flight
        if (uploading) Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                .border(1.dp, Seq1.Display.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                .alpha(pulseAlpha(1000, 0.4f)),
        )
    }
}

/** Load [url] into a bitmap through the guarded client, cached in memory across the chat. Re-keyed on
 *  [url] and [trusted]; null until it resolves, when [trusted] is false, or if the URL isn't a decodable image. */
@Composable
fun rememberChatBitmap(url: String, trusted: Boolean = true): ImageBitmap? {
    // Reading the cache first lets a bitmap loaded anywhere else in the chat appear without a new
    // request.
    val initial = synchronized(imageCache) { imageCache[url] }
    val bmp = produceState(initial, url, trusted) {
        // Skips the request when a bitmap is already present or loading isn't allowed.
        if (value != null || !trusted) return@produceState
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                // `execute` blocks, so it runs on the IO dispatcher; `use` closes the response on
                // every path, and a missing body yields null.
                safeHttp().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val bytes = response.body?.bytes() ?: return@use null
                    // Bytes that aren't a decodable image yield null rather than throwing, so the
                    // state stays null.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            }.getOrNull()
        } ?: return@produceState
        // Stored in the shared cache before `value` is set, matching the order in
        // `LinkPreviewCard`.
        synchronized(imageCache) { imageCache[url] = loaded }
        value = loaded
    }
    // Null until the load finishes, and it stays null after any failure.
    return bmp.value
}
