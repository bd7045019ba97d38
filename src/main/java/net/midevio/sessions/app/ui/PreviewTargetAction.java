/*
 * Kotlin Function0 that acts on a PreviewTarget's url through the installed platform host.
 * Variants 0 and 1 open the url, and any other variant copies it to the clipboard.
 */
package net.midevio.sessions.app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.midevio.sessions.app.Platform;
import net.midevio.sessions.app.SessionsApp;

public final class PreviewTargetAction implements Function0 {
    /**
     * Fixed at construction, and decides the behaviour each time invoke runs.
     */
    public final int variant;
    public final PreviewTarget target;

    public PreviewTargetAction(PreviewTarget target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                // Platform.install() must have set Platform.current beforehand. Otherwise every
                // branch throws IllegalStateException before the url is used.
                SessionsApp host = Platform.current;
                if (host == null) {
                    throw new IllegalStateException("Platform.install() not called");
                }
                host.openUrl(target.url);
                break;
            }
            case 1: {
                SessionsApp host = Platform.current;
                if (host == null) {
                    throw new IllegalStateException("Platform.install() not called");
                }
                host.openUrl(target.url);
                break;
            }
            default: {
                SessionsApp host = Platform.current;
                if (host == null) {
                    throw new IllegalStateException("Platform.install() not called");
                }
                host.copyToClipboard(target.url);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
