package net.midevio.sessions.app.ui;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.DynamicProvidableCompositionLocal;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.Utils_jvmKt;
import androidx.lifecycle.compose.FlowExtKt;

import net.midevio.kit.ui.ThemeRestart;
import net.midevio.kit.ui.WordmarkStageContent;
import net.midevio.sessions.core.GateDefault;

/**
 * Scales the whole UI by the stored zoom and provides LocalFabInset.
 */
public abstract class ScaleKt {
    public static final DynamicProvidableCompositionLocal LocalFabInset;

    static {
        GateDefault defaultValue = new GateDefault(2);
        // Used when no provider is in scope.
        LocalFabInset = new DynamicProvidableCompositionLocal(defaultValue);
    }

    /**
     * Recomposes whenever UiZoom.zoom emits, and collects it only while the lifecycle allows.
     * content is drawn inside a box that fills the whole available size.
     */
    public static final void AdaptiveScale(ComposableLambdaImpl content, ComposerImpl composer, int changed) {
        composer.startRestartGroup(-1191891102);
        // Skips only when bit 1 is clear and the low two bits are exactly 2, meaning no change.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            MutableState collectAsStateWithLifecycle = FlowExtKt.collectAsStateWithLifecycle(UiZoom.zoom, composer);
            SizeKt.BoxWithConstraints(SizeKt.FillWholeMaxSize, null,
                    Utils_jvmKt.rememberComposableLambda(894998968,
                    new WordmarkStageContent(collectAsStateWithLifecycle, content), composer), composer, 3078, 6);
        } else {
            composer.skipToGroupEnd();
        }
        RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            // The restart block is set on both paths so that recomposition reuses the same
            // content.
            endRestartGroup.block = new ThemeRestart(changed, 2, content);
        }
    }
}
