/*
 * Picks a tone and icon for a file name by testing its extension against case-insensitive patterns
 * in a fixed order, with FILE when none matches. toneColors turns that tone into a background and
 * foreground colour pair for the dark or light scheme.
 */
package com.velrevik.drive.data

import androidx.compose.ui.graphics.Color
import com.velrevik.drive.R

/** @property iconRes the file-type icon; @property tone the icon colour key (see [toneColors]). */
data class FileTypeMeta(val tone: FileTone, val iconRes: Int)

/**
 * The $ anchor tests only the final extension, so "photo.jpg.zip" is ARCHIVE and "Photo.JPG" is
 * IMAGE; "tiff?" matches both tif and tiff.
 */
private val RX_IMAGE = Regex("""\.(jpg|jpeg|png|gif|webp|svg|avif|heic|bmp|tiff?)$""", RegexOption.IGNORE_CASE)
private val RX_VIDEO = Regex("""\.(mp4|webm|mov|mkv|m4v|avi)$""", RegexOption.IGNORE_CASE)
private val RX_AUDIO = Regex("""\.(mp3|wav|ogg|m4a|aac|flac|opus)$""", RegexOption.IGNORE_CASE)
private val RX_PDF = Regex("""\.pdf$""", RegexOption.IGNORE_CASE)
private val RX_ARCHIVE = Regex("""\.(zip|rar|7z|tar|gz|bz2|xz)$""", RegexOption.IGNORE_CASE)
/**
 * "xlsx?" matches both xls and xlsx; docx? below does the same for doc and docx.
 */
private val RX_SHEET = Regex("""\.(xlsx?|csv|tsv|ods|numbers)$""", RegexOption.IGNORE_CASE)
private val RX_DOC = Regex("""\.(docx?|rtf|odt|pages|txt|md)$""", RegexOption.IGNORE_CASE)
private val RX_CODE = Regex(
    """\.(js|jsx|ts|tsx|py|rs|go|c|cpp|h|hpp|java|rb|php|swift|kt|cs|sh|html|css|json|xml|yml|yaml|toml)$""",
    RegexOption.IGNORE_CASE,
)

/** Icon + tone for a file name. */
fun fileTypeMeta(name: String): FileTypeMeta {
    /**
     * First match wins. A name with no listed extension, such as "README" or "setup.exe", falls
     * through to FILE.
     */
    return when {
        RX_IMAGE.containsMatchIn(name) -> FileTypeMeta(FileTone.IMAGE, R.drawable.ic_f_image)
        RX_VIDEO.containsMatchIn(name) -> FileTypeMeta(FileTone.VIDEO, R.drawable.ic_f_video)
        RX_AUDIO.containsMatchIn(name) -> FileTypeMeta(FileTone.AUDIO, R.drawable.ic_f_music)
        RX_PDF.containsMatchIn(name) -> FileTypeMeta(FileTone.PDF, R.drawable.ic_f_pdf)
        RX_ARCHIVE.containsMatchIn(name) -> FileTypeMeta(FileTone.ARCHIVE, R.drawable.ic_f_zip)
        RX_SHEET.containsMatchIn(name) -> FileTypeMeta(FileTone.SHEET, R.drawable.ic_f_sheet)
        RX_DOC.containsMatchIn(name) -> FileTypeMeta(FileTone.DOC, R.drawable.ic_f_doc)
        RX_CODE.containsMatchIn(name) -> FileTypeMeta(FileTone.CODE, R.drawable.ic_f_code)
        else -> FileTypeMeta(FileTone.FILE, R.drawable.ic_f_file)
    }
}

/** Background + foreground colours for a tone's icon, per scheme. */
fun toneColors(tone: FileTone, dark: Boolean): Pair<Color, Color> = if (dark) when (tone) {
    // Dark backgrounds use alpha 0x26, about 15% opacity, so the surface shows through, while
    // foregrounds stay fully opaque.
    FileTone.IMAGE -> Color(0x268B5CF6) to Color(0xFFC4B5FD)
    FileTone.VIDEO -> Color(0x26F43F5E) to Color(0xFFFDA4AF)
    FileTone.AUDIO -> Color(0x2610B981) to Color(0xFF6EE7B7)
    FileTone.PDF -> Color(0x26EF4444) to Color(0xFFFCA5A5)
    FileTone.ARCHIVE -> Color(0x26F97316) to Color(0xFFFDBA74)
    FileTone.SHEET -> Color(0x2614B8A6) to Color(0xFF5EEAD4)
    FileTone.DOC -> Color(0x260EA5E9) to Color(0xFF7DD3FC)
    FileTone.CODE -> Color(0x26E0612A) to Color(0xFFF0A583)
    FileTone.FILE -> Color(0x2664748B) to Color(0xFFCBD5E1)
} else when (tone) {
    // Light-scheme backgrounds are fully opaque pastel fills.
    FileTone.IMAGE -> Color(0xFFEDE9FE) to Color(0xFF6D28D9)
    FileTone.VIDEO -> Color(0xFFFFE4E6) to Color(0xFFBE123C)
    FileTone.AUDIO -> Color(0xFFD1FAE5) to Color(0xFF047857)
    FileTone.PDF -> Color(0xFFFEE2E2) to Color(0xFFB91C1C)
    FileTone.ARCHIVE -> Color(0xFFFFEDD5) to Color(0xFFC2410C)
    FileTone.SHEET -> Color(0xFFCCFBF1) to Color(0xFF0F766E)
    FileTone.DOC -> Color(0xFFE0F2FE) to Color(0xFF0369A1)
    FileTone.CODE -> Color(0xFFFBE7DD) to Color(0xFFB44A1E)
    FileTone.FILE -> Color(0xFFF1F5F9) to Color(0xFF475569)
}
