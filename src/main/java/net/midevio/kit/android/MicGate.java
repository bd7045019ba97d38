package net.midevio.kit.android;

import android.util.LongSparseArray;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationResponse;

import androidx.compose.ui.contentcapture.AndroidContentCaptureManager;
import androidx.compose.ui.platform.SemanticsNodeWithAdjustedBounds;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.text.AnnotatedString;

import kotlin.jvm.functions.Function1;

import net.midevio.kit.ui.QrCodeKt$$ExternalSyntheticLambda0;
import net.midevio.sessions.app.ui.PlatformUiKt$$ExternalSyntheticLambda4;
import net.midevio.sessions.app.voice.Purpose;

public abstract class MicGate {
    public static String appName = "SEQ1";
    public static PlatformUiKt$$ExternalSyntheticLambda4 pending;
    public static QrCodeKt$$ExternalSyntheticLambda0 pendingDenied;
    public static Purpose pendingKey;
    public static BiometricGate$$ExternalSyntheticLambda0 requester;

    // Hands each translated text to its semantics node through the SetTextSubstitution action.
    public static void doTranslation(AndroidContentCaptureManager manager, LongSparseArray response) {
        // Entries with no response, value, text, node or action are skipped without notice, so one
        // bad entry never stops the rest.
        int size = response.size();
        for (int i = 0; i < size; i++) {
            long viewId = response.keyAt(i);
            ViewTranslationResponse viewResponse = (ViewTranslationResponse) response.get(viewId);
            if (viewResponse == null) {
                continue;
            }
            // A null result from AndroidHaptics$$ExternalSyntheticApiModelOutline1.m skips this
            // view.
            TranslationResponseValue value = AndroidHaptics$$ExternalSyntheticApiModelOutline1.m(viewResponse);
            if (value == null) {
                continue;
            }
            CharSequence text = value.getText();
            if (text == null) {
                continue;
            }
            // The long key is narrowed to int to look up the current semantics nodes, so only its
            // low 32 bits are used.
            SemanticsNodeWithAdjustedBounds bounds = (SemanticsNodeWithAdjustedBounds) manager.getCurrentSemanticsNodes$ui_release()
                    .get((int) viewId);
            if (bounds == null) {
                continue;
            }
            SemanticsNode currentNode = bounds.semanticsNode;
            if (currentNode == null) {
                continue;
            }
            SemanticsConfiguration semanticsConfiguration = currentNode.unmergedConfig;
            SemanticsPropertyKey semanticsPropertyKey = SemanticsActions.SetTextSubstitution;
            // Nodes that do not expose SetTextSubstitution keep their text; the action's return
            // value is ignored.
            AccessibilityAction accessibilityAction = (AccessibilityAction) semanticsConfiguration.props.get(semanticsPropertyKey);
            if (accessibilityAction != null) {
                Function1 function1 = (Function1) accessibilityAction.action;
                if (function1 != null) {
                    // toString drops any spans on the translated text, so the node receives plain
                    // text.
                    function1.invoke(new AnnotatedString(text.toString()));
                }
            }
        }
    }
}
