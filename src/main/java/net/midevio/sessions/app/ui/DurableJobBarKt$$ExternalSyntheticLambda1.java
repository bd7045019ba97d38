/*
 * Zero-argument action whose constructor fixes classId. The form taking onClose and DurableJobs
 * sets 0, and the form taking PrincipalApi and PrincipalChat sets 1. When invoked, each branch
 * splits on the captured active flag and returns Unit.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import net.midevio.sessions.app.jobs.DurableJobs;
import net.midevio.sessions.app.voice.PrincipalVoice;
import net.midevio.sessions.app.voice.Recorder;
import net.midevio.sessions.core.PrincipalApi;
import net.midevio.sessions.core.PrincipalChat;

public final class DurableJobBarKt$$ExternalSyntheticLambda1 implements Function0 {
    public final int classId;
    public final boolean f$0;
    public final Object f$1;
    public final MutableState f$2;
    public final Object f$3;

    public DurableJobBarKt$$ExternalSyntheticLambda1(boolean active, Function0 onClose, MutableState mutableState, DurableJobs durableJobs) {
        this.classId = 0;
        this.f$0 = active;
        this.f$1 = onClose;
        this.f$2 = mutableState;
        this.f$3 = durableJobs;
    }

    /**
     * f$1 and f$3 hold different types for each constructor, and invoke casts them by classId, so
     * the pairing is set for good at construction.
     */
    public DurableJobBarKt$$ExternalSyntheticLambda1(boolean active, PrincipalApi api, PrincipalChat chat, MutableState mutableState) {
        this.classId = 1;
        this.f$0 = active;
        this.f$1 = api;
        this.f$3 = chat;
        this.f$2 = mutableState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.f$2;
        Object target = this.f$3;
        Object handler = this.f$1;
        boolean active = this.f$0;
        switch (this.classId) {
            case 0:
                Function0<Unit> onClose = (Function0) handler;
                DurableJobs jobs = (DurableJobs) target;
                // When active, only the first job in the state's list is dismissed, and an empty
                // list yields null so nothing happens. When inactive, onClose runs instead.
                if (active) {
                    // The state must hold a List of DurableJobs.Job, or these casts throw.
                    DurableJobs.Job job = (DurableJobs.Job) CollectionsKt.firstOrNull((List) mutableState.getValue());
                    if (job != null) {
                        jobs.dismiss(job.getId());
                    }
                } else {
                    onClose.invoke();
                }
                return unit;
            default:
                PrincipalApi api = (PrincipalApi) handler;
                PrincipalChat chat = (PrincipalChat) target;
                // When active, the shared Recorder is stopped. Otherwise the state is cleared to
                // null before voice starts under the chat's name.
                if (active) {
                    Recorder.INSTANCE.stop();
                } else {
                    mutableState.setValue(null);
                    PrincipalVoice.INSTANCE.start(api, chat.getName());
                }
                return unit;
        }
    }
}
