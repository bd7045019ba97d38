/*
 * Defines the terminal color theme, with semantic colors for plan prompts, status messages, code,
 * tables, headings and the page, plus a shared 16-entry ANSI list. Each instance holds 25 color
 * values passed in by the caller. The `ansi` list is the same fixed companion list for every
 * instance. `ansiRgb` is derived from `ansi` only when first read. Equality, hashing and
 * `toString` are written by hand over the constructor values plus `ansi`, since the class is not a
 * data class. The companion builds the ANSI list and two ready-made palettes, Dark and Light,
 * through `Ansi.hex` and `Ansi.rgba`.
 */
package net.midevio.sessions.core

import kotlin.LazyThreadSafetyMode

/**
 * Theme-dependent semantic colors plus the 16-color ANSI palette.
 */
public class TerminalPalette(
    public val planSel: Long,
    public val planSelText: Long,
    public val planHint: Long,
    public val planYN: Long,
    public val error: Long,
    public val success: Long,
    public val warn: Long,
    public val path: Long,
    public val code: Long,
    public val codeBg: Long,
    public val bold: Long,
    public val violet: Long,
    public val question: Long,
    public val unsel: Long,

    public val hrBorder: Long,
    public val codeFenceBg: Long,
    public val codeFenceBorder: Long,
    public val codeLang: Long,
    public val tableHdrBg: Long,
    public val tableBorder: Long,
    public val tableBorderLight: Long,
    public val headerColor: Long,
    public val headerBorder: Long,
    public val text: Long,
    public val background: Long,
) {
    /**
     * This is not a constructor parameter, so every palette, Dark and Light included, refers to
     * the one `MOCHA_ANSI` list; only the semantic colors differ between themes.
     */
    public val ansi: List<Long> = MOCHA_ANSI

    /**
     * The ansi colors as RGB, derived from [ansi] once on first access.
     */
    public val ansiRgb: List<Long> by lazy(LazyThreadSafetyMode.PUBLICATION) { ansi.map { Ansi.rgb(it) } }

    /**
     * Equality is by value over the 25 constructor colors and `ansi`, returning false at the first
     * mismatch. `ansiRgb` is left out because it is computed from `ansi`, so including it would
     * add nothing and would force the lazy computation.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TerminalPalette) return false

        // The comparisons follow the constructor order; keep `hashCode` and `toString` in step
        // when a color is added or removed, or equal palettes could hash differently.
        if (planSel != other.planSel) return false
        if (planSelText != other.planSelText) return false
        if (planHint != other.planHint) return false
        if (planYN != other.planYN) return false
        if (error != other.error) return false
        if (success != other.success) return false
        if (warn != other.warn) return false
        if (path != other.path) return false
        if (code != other.code) return false
        if (codeBg != other.codeBg) return false
        if (bold != other.bold) return false
        if (violet != other.violet) return false
        if (question != other.question) return false
        if (unsel != other.unsel) return false
        if (hrBorder != other.hrBorder) return false
        if (codeFenceBg != other.codeFenceBg) return false
        if (codeFenceBorder != other.codeFenceBorder) return false
        if (codeLang != other.codeLang) return false
        if (tableHdrBg != other.tableHdrBg) return false
        if (tableBorder != other.tableBorder) return false
        if (tableBorderLight != other.tableBorderLight) return false
        if (headerColor != other.headerColor) return false
        if (headerBorder != other.headerBorder) return false
        if (text != other.text) return false
        if (background != other.background) return false
        // `ansi` is the same list in every instance, so this check always passes for palettes
        // built by this class; it stays so equality still covers every stored value.
        if (ansi != other.ansi) return false
        return true
    }

    /**
     * The hash folds each field as `result = 31 * result + field.hashCode()` over the same fields
     * and order as `equals`, so equal palettes hash equally. For two fields with hashes 5 and 7,
     * the result is 31 * 5 + 7 = 162.
     */
    override fun hashCode(): Int {
        var result = planSel.hashCode()
        result = 31 * result + planSelText.hashCode()
        result = 31 * result + planHint.hashCode()
        result = 31 * result + planYN.hashCode()
        result = 31 * result + error.hashCode()
        result = 31 * result + success.hashCode()
        result = 31 * result + warn.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + codeBg.hashCode()
        result = 31 * result + bold.hashCode()
        result = 31 * result + violet.hashCode()
        result = 31 * result + question.hashCode()
        result = 31 * result + unsel.hashCode()
        result = 31 * result + hrBorder.hashCode()
        result = 31 * result + codeFenceBg.hashCode()
        result = 31 * result + codeFenceBorder.hashCode()
        result = 31 * result + codeLang.hashCode()
        result = 31 * result + tableHdrBg.hashCode()
        result = 31 * result + tableBorder.hashCode()
        result = 31 * result + tableBorderLight.hashCode()
        result = 31 * result + headerColor.hashCode()
        result = 31 * result + headerBorder.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + background.hashCode()
        // This term is the same constant for every instance and adds no spread between palettes,
        // but it keeps the hash aligned with the fields `equals` checks.
        result = 31 * result + ansi.hashCode()
        return result
    }

    /**
     * Prints the same fields as `equals`, without `ansiRgb`, so logging a palette never triggers
     * the lazy RGB mapping.
     */
    override fun toString(): String {
        return "TerminalPalette(planSel=$planSel, planSelText=$planSelText, planHint=$planHint, planYN=$planYN, error=$error, success=$success, warn=$warn, path=$path, code=$code, codeBg=$codeBg, bold=$bold, violet=$violet, question=$question, unsel=$unsel, hrBorder=$hrBorder, codeFenceBg=$codeFenceBg, codeFenceBorder=$codeFenceBorder, codeLang=$codeLang, tableHdrBg=$tableHdrBg, tableBorder=$tableBorder, tableBorderLight=$tableBorderLight, headerColor=$headerColor, headerBorder=$headerBorder, text=$text, background=$background, ansi=$ansi)"
    }

    public companion object {
        /** The 16 ANSI colors as opaque ARGB values. */
        @JvmField
        public val MOCHA_ANSI: List<Long> = listOf(
            0x45475a, 0xf38ba8, 0xa6e3a1, 0xf9e2af,
            0x89b4fa, 0xf5c2e7, 0x94e2d5, 0xbac2de,
            0x585b70, 0xf38ba8, 0xa6e3a1, 0xf9e2af,
            0x89b4fa, 0xf5c2e7, 0x94e2d5, 0xa6adc8,
        ).map { 0xFF_00_00_00L or it.toLong() }

        /** The dark palette. */
        @JvmField
        public val Dark: TerminalPalette = TerminalPalette(
            planSel = Ansi.hex(0xCBA6F7L),
            planSelText = Ansi.hex(0xCDD6F4L),
            planHint = Ansi.rgba(232, 220, 196, 0.28),
            planYN = Ansi.rgba(232, 220, 196, 0.38),
            error = Ansi.hex(0xF38BA8L),
            success = Ansi.hex(0xA6E3A1L),
            warn = Ansi.hex(0xF9E2AFL),
            path = Ansi.hex(0x94E2D5L),
            code = Ansi.hex(0x89B4FAL),
            codeBg = Ansi.rgba(137, 180, 250, 0.08),
            bold = Ansi.hex(0xCDD6F4L),
            violet = Ansi.hex(0xCBA6F7L),
            question = Ansi.hex(0x89DCEBL),
            unsel = Ansi.rgba(232, 220, 196, 0.42),
            hrBorder = Ansi.rgba(232, 220, 196, 0.10),
            codeFenceBg = Ansi.rgba(0, 0, 0, 0.28),
            codeFenceBorder = Ansi.rgba(137, 180, 250, 0.25),
            codeLang = Ansi.rgba(137, 180, 250, 0.50),
            tableHdrBg = Ansi.rgba(232, 220, 196, 0.08),
            tableBorder = Ansi.rgba(232, 220, 196, 0.20),
            tableBorderLight = Ansi.rgba(232, 220, 196, 0.15),
            headerColor = Ansi.hex(0xCDD6F4L),
            headerBorder = Ansi.rgba(205, 214, 244, 0.12),
            text = Ansi.hex(0xE8DCC4L),
            background = Ansi.hex(0x1E1E2EL),
        )

        /** The light palette. */
        public val Light: TerminalPalette = TerminalPalette(
            planSel = Ansi.hex(0x5B21B6L),
            planSelText = Ansi.hex(0x1C1917L),
            planHint = Ansi.rgba(41, 37, 36, 0.28),
            planYN = Ansi.rgba(41, 37, 36, 0.38),
            error = Ansi.hex(0xB91C1CL),
            success = Ansi.hex(0x15803DL),
            warn = Ansi.hex(0xB45309L),
            path = Ansi.hex(0x0F766EL),
            code = Ansi.hex(0x1D4ED8L),
            codeBg = Ansi.rgba(29, 78, 216, 0.06),
            bold = Ansi.hex(0x1C1917L),
            violet = Ansi.hex(0x5B21B6L),
            question = Ansi.hex(0x0E7490L),
            unsel = Ansi.rgba(41, 37, 36, 0.38),
            hrBorder = Ansi.rgba(41, 37, 36, 0.12),
            codeFenceBg = Ansi.rgba(0, 0, 0, 0.04),
            codeFenceBorder = Ansi.rgba(29, 78, 216, 0.22),
            codeLang = Ansi.rgba(29, 78, 216, 0.45),
            tableHdrBg = Ansi.rgba(0, 0, 0, 0.04),
            tableBorder = Ansi.rgba(41, 37, 36, 0.18),
            tableBorderLight = Ansi.rgba(41, 37, 36, 0.12),
            headerColor = Ansi.hex(0x292524L),
            headerBorder = Ansi.rgba(41, 37, 36, 0.12),
            text = Ansi.hex(0x292524L),
            background = Ansi.hex(0xF4F1E8L),
        )
    }
}
