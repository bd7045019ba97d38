/*
 * Declares eight KeyConvention constants describing keyboard behaviour, each built from an id, a
 * label using ⌘, a label using Ctrl, a short caption and a longer rule in prose. Several share
 * keys: the arrows move between panes outside a text field, scroll messages in a chat pane, and
 * leave the message box from its first line, so the rule texts together decide which context each
 * binding applies in.
 */
package net.midevio.kit.core;

import kotlin.collections.CollectionsKt;

public abstract class KeyConventions {
    /**
     * The only hold convention: it acts on key down and key up, and because it is a chord it can
     * run with a text field focused.
     */
    public static final KeyConvention DICTATE_HOLD = new KeyConvention("dictate-hold", "\u2318D (hold)", "Ctrl+D (hold)", "Dictate \u00b7 in the message box too", "Key down starts dictating where the user is working, key up (or letting go of Cmd/Ctrl) stops it. A chord never types, so it works with a text field focused. Bare D is never a shortcut.");
    public static final KeyConvention SHORTCUTS_SHEET = new KeyConvention("shortcuts-sheet", "K", "K", "Search the shortcuts", "Bare K outside a text field opens the shortcuts sheet and it stays open, with its search box focused: typing dims every row that does not match (ShortcutSearch); K again outside the box, or Esc, closes it.");
    public static final KeyConvention PANES = new KeyConvention("panes", "\u2190 / \u2192", "\u2190 / \u2192", "Move between panes", "Outside a text field (or in an empty message box) Left / Right move the keyboard to the previous / next pane.");
    public static final KeyConvention PANE_FOCUS = new KeyConvention("pane-focus", "\u23181 / 2 / 3", "Ctrl+1 / 2 / 3", "Focus a pane", "Cmd/Ctrl + 1, 2, 3 put the keyboard in that pane, from any focus.");
    public static final KeyConvention CHAT_LEAVE_INPUT = new KeyConvention("chat-leave-input", "\u2191 in the message box", "\u2191 in the message box", "To the messages", "Up with the caret on the message box's first line leaves the box for the conversation (the pane stays the chat). Up never scrolls from inside the box.");
    public static final KeyConvention CHAT_SCROLL = new KeyConvention("chat-scroll", "\u2191 / \u2193 in the messages", "\u2191 / \u2193 in the messages", "Scroll \u00b7 \u2193 at the newest = type", "Outside the box in a chat pane Up / Down scroll the conversation (Up = older); Down with the newest message on screen goes back into the message box.");
    public static final KeyConvention CHAT_RETURN = new KeyConvention("chat-return", "Return in a chat", "Return in a chat", "Type a message", "Return in a chat pane outside the box puts the caret in the message box.");
    /**
     * The three Esc outcomes are tried in the stated order, each only when the one before does not
     * apply.
     */
    public static final KeyConvention ESCAPE = new KeyConvention("escape", "Esc", "Esc", "Leave a field \u00b7 close \u00b7 clear", "Esc, in order: leaves the text field; else closes what is open (sheet, menu, overlay); else the app's own clear (Studio: the selected device, Sessions: back to one pane).");

    static {
        // Lists all eight in an order unlike their declarations: dictation, the three chat rules,
        // panes, pane focus, Esc, then the shortcuts sheet.
        CollectionsKt.listOf(new KeyConvention[]{DICTATE_HOLD, CHAT_LEAVE_INPUT, CHAT_SCROLL, CHAT_RETURN, PANES, PANE_FOCUS, ESCAPE, SHORTCUTS_SHEET});
    }
}
