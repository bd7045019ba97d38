/*
 * Drives the gates screen and the question and plan cards of the running MainActivity. Each test
 * starts its own signed-in app against the stub through GatesSignedIn, then checks both what the
 * screen shows and what the stub recorded. The gate tests open the list from the header and expect
 * three waiting. An answer must lower that count and show up as exactly one entry in the stub's
 * gate answers. A deep link reaches the live activity through onNewIntent, and questions and plans
 * are reached by opening a terminal through the view model.
 */
package net.midevio.sessions.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.stubs.gates
import net.midevio.stubs.questions
import net.midevio.stubs.str
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Gates and question and plan cards through the real MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val run = GatesSignedIn(compose)

    /**
     * stop skips whatever start never set up, so it still runs cleanly after a test that failed
     * early.
     */
    @After fun tearDown() = run.stop()

    private fun openGates() {
        run.start()
        // waitFor returns the first matching node, so the click lands even if several nodes carry
        // the tag.
        run.waitFor(hasTestTag("header-gates")).performClick()
        run.waitFor(hasText("3 waiting"))
    }

    @Test
    fun theStubsGatesAreListedAndOneOpens() {
        openGates()
        run.waitFor(hasText("Backups finished with warnings"))
        run.waitFor(hasText("Send the quarterly invoice?")).performClick()
        run.waitFor(hasText("EUR 1,200.00"))
        run.waitFor(hasText("Send now"))
        run.waitFor(hasText("EXACTLY WHAT WILL BE SENT"))
    }

    @Test
    fun anAnswerReachesTheStubAndTheGateLeavesTheList() {
        openGates()
        run.waitFor(hasText("Send the quarterly invoice?")).performClick()
        run.waitFor(hasTestTag("option-Send now")).performScrollTo().performClick()
        run.waitFor(hasText("SEND")).performScrollTo().performClick()
        run.waitFor(hasText("2 waiting"))
        // single fails on zero answers and on more than one, so this also proves the send posted
        // exactly once.
        val answer = run.server.state.gates().answers.single()
        assertEquals("9a7e1c2d-0001", answer.gate)
        assertEquals("Send now", answer.body.str("choice"))
        assertEquals("9a7e1c2d-0001-o0", answer.body.str("option_id"))
        run.waitGone(hasText("Send the quarterly invoice?"))
    }

    @Test
    fun aGateLinkOpensThatGate() {
        run.start()
        // The link arrives as the system hands it to the running activity.
        run.scenario.onActivity {
            // Activity.onNewIntent is protected, so the test reaches it by reflection and makes it
            // accessible before invoking it.
            val onNewIntent = Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            onNewIntent.isAccessible = true
            onNewIntent.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse("seq1sessions://gates/9a7e1c2d-0002")))
        }
        // Stepping down to STARTED and back up to RESUMED gives the activity a pause and a resume
        // after the new intent, as delivery to a running activity does.
        run.scenario.moveToState(Lifecycle.State.STARTED)
        run.scenario.moveToState(Lifecycle.State.RESUMED)
        // The action gate opens in its detail, with nothing to decide.
        run.waitFor(hasText("NO REPLY NEEDED"))
        run.waitFor(hasText("Backups finished with warnings"))
    }

    @Test
    fun aPhotoReviewAnswersPerPhoto() {
        openGates()
        run.waitFor(hasText("Three photos were blocked")).performClick()
        run.waitFor(hasText("Cannot be restored automatically"))
        // Approve the first photo only; the others stay blocked.
        compose.onAllNodes(hasText("APPROVE"))[0].performScrollTo().performClick()
        run.waitFor(hasText("SEND")).performScrollTo().performClick()
        run.waitFor(hasText("2 waiting"))
        // associate maps each photo id to its decision, and map equality ignores order. Only the
        // first photo was approved, so p2 and p3 must arrive as decline.
        val decisions = run.server.state.gates().answers.single().body["photo_decisions"]!!.jsonArray
            .associate { it.jsonObject.str("id") to it.jsonObject.str("decision") }
        assertEquals(mapOf("p1" to "approve", "p2" to "decline", "p3" to "decline"), decisions)
    }

    @Test
    fun aQuestionIsAnsweredAndAPlanDecided() {
        run.start()
        // onActivity runs the call on the main thread, where the model is used.
        run.scenario.onActivity { run.model.openTerminal("claude2") }
        // One question: picking an option sends it.
        run.waitFor(hasText("Which branch should the release notes cover?"))
        run.waitFor(hasTestTag("option-main")).performClick()
        // until polls the stub while the main looper runs. outcomes is keyed by question id and
        // stays null until the answer lands.
        run.until("q-claude2-1 answered") { run.server.state.questions().outcomes["q-claude2-1"] != null }
        val answers = run.server.state.questions().outcomes["q-claude2-1"] as JsonObject
        // The answer object is keyed by the question's text, not by its id.
        assertEquals("main", answers["Which branch should the release notes cover?"]!!.jsonPrimitive.content)

        run.scenario.onActivity { run.model.openTerminal("claude1") }
        run.waitFor(hasText("APPROVE")).performClick()
        run.until("q-claude1-1 decided") { run.server.state.questions().outcomes["q-claude1-1"] != null }
        val decision = run.server.state.questions().outcomes["q-claude1-1"] as JsonObject
        // content reads a JSON true and a string "true" alike, so either form passes.
        assertEquals("true", decision["approve"]!!.jsonPrimitive.content)
    }
}
