/*
 * Renders a GateContract in one of two ways fixed at construction: kind 0 lays it out inline as
 * monospaced text, and kind 1 delegates to ContractPreview. Neither contract nor kind changes
 * after the constructor sets them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.GateContract

// Kind 0 draws a contract's recipient, subject and body; kind 1 restarts ContractPreview.
class GatesScreenLambda17 {
    val kind: Int
    val contract: GateContract

    /**
     * The one-argument form gives kind 0, the inline layout.
     */
    constructor(contract: GateContract) {
        kind = 0
        this.contract = contract
    }

    /**
     * The Int value is not stored, so passing any Int selects kind 1.
     */
    constructor(contract: GateContract, ignored: Int) {
        kind = 1
        this.contract = contract
    }

    @Composable
    operator fun invoke() {
        if (kind == 0) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Blank recipient and subject lines are left out entirely, while the spacer and
                // body are always drawn, so a contract with only a body still gets the gap above
                // it.
                if (contract.to.isNotBlank()) {
                    Text(
                        "To: ${contract.to}",
                        color = Seq1.Display.copy(alpha = 0.75f),
                        style = mono(11),
                    )
                }
                if (contract.subject.isNotBlank()) {
                    Text(
                        "Subject: ${contract.subject}",
                        color = Seq1.Display.copy(alpha = 0.85f),
                        style = mono(11, FontWeight.SemiBold),
                    )
                }
                Spacer(Modifier.height(4.dp))
                LinkedText(contract.body, mono(11).copy(lineHeight = 17.sp), Seq1.Display.copy(alpha = 0.85f))
            }
            // Returning here keeps kind 0 from also drawing ContractPreview.
            return
        }

        ContractPreview(contract)
    }
}
