/*
 * Builds flows with the flow DSL and runs them through FlowCoordinator on Robolectric activities.
 * Each step's screen is opened from the intent the previous activity started. In twoStepFlow, the
 * origin relay picks the first tag from the start bundle. The choice relay passes
 * ChoiceScreen.next on as both "picked" and the next tag, and the plain relay finishes with a
 * result. FlowCoordinator keeps the current flow between calls, so each test calls proceed in
 * screen order and tearDown terminates the flow.
 */
package flow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garvelin.data.models.device.DeviceList
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.GetStartedFlow
import net.belnozo.easyflows.FlowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app theme is set before super.onCreate, so each screen is created with it.
 */
open class TestScreen : FlowActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

class OriginScreen : TestScreen()

class ChoiceScreen : TestScreen(), Checklist {
    /**
     * The choice relay returns this value as the next tag. With null, the flow stays where it is.
     */
    var next: String? = null
}

class PlainScreen : TestScreen()

@RunWith(RobolectricTestRunner::class)
class FlowTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a new origin activity.
     */
    private val origin = Robolectric.buildActivity(OriginScreen::class.java).setup().get()

    private fun twoStepFlow() = flow(origin) {
        // The relay reads the start bundle: "skip" set to true goes straight to "plain", and
        // anything else goes to "choice".
        setOrigin("choice") { _, _, bundle -> if (bundle?.getBoolean("skip") == true) "plain" else "choice" }
        followedBy(marks("choice", post(ChoiceScreen::class.java) { putString("title", "Pick") })) { f, a ->
            f.putExtras(Bundle().apply { putString("picked", a.next) })
            a.next
        }
        followedBy(marks("plain", post(PlainScreen::class.java) {
            // These extras are built only when the previous screen is a ChoiceScreen, and they
            // reach PlainScreen's intent.
            withExtras { it: ChoiceScreen -> Bundle().apply { putBoolean("fromChoice", true) } }
        })) { f, _ -> f.finishWithResult(Activity.RESULT_OK, Intent().putExtra("done", true)) }
    }

    private inline fun <reified A : Activity> open(from: Activity): A {
        val intent = shadowOf(from).nextStartedActivity
        // Fails unless the activity started last is of the expected class. The returned activity
        // is built from that same intent.
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    @After
    fun tearDown() {
        FlowCoordinator.terminate()
    }

    @Test
    fun extrasProducedFromAScreenThatIsNoChecklistReachTheNextStep() {
        // As FnLn's activation bundle reaches EmailPasswordDob in the activation flow.
        FlowCoordinator.start(flow(origin) {
            setOrigin("plain")
            // A fixed tag replaces a relay lambda here.
            followedBy(marks("plain", post(PlainScreen::class.java)), "choice")
            marks("choice", post(ChoiceScreen::class.java) {
                // Built from the screen's own extras, as SignupActivity's signup bundle is: its step tag is in them.
                withExtras { it: PlainScreen -> Bundle(it.intent.extras).apply { putString("firstName", "Ann") } }
            })
        }, origin)
        val plain = open<PlainScreen>(origin)
        FlowCoordinator.proceed(plain)
        val choice = open<ChoiceScreen>(plain)
        assertEquals("Ann", choice.intent.getStringExtra("firstName"))
        // The extras copied from PlainScreen held its own step tag, yet "choice" wins, so the
        // coordinator's tag overrides the copied one.
        assertEquals("choice", choice.intent.getStringExtra(FlowCoordinator.TAG_EXTRA))
    }

    @Test
    fun relaysLeadFromTheOriginToTheTagTheyReturnAndCarryTheExtras() {
        FlowCoordinator.start(twoStepFlow(), origin, Bundle().apply { putString("user", "ann") })
        val choice = open<ChoiceScreen>(origin)
        assertEquals("Pick", choice.intent.getStringExtra("title"))
        assertEquals("ann", choice.intent.getStringExtra("user"))

        choice.next = "plain"
        FlowCoordinator.proceed(choice)
        val plain = open<PlainScreen>(choice)
        assertEquals("plain", plain.intent.getStringExtra("picked"))
        assertTrue(plain.intent.getBooleanExtra("fromChoice", false))
        assertEquals("ann", plain.intent.getStringExtra("user"))

        // The entry relay reads the start bundle.
        FlowCoordinator.start(twoStepFlow(), origin, Bundle().apply { putBoolean("skip", true) })
        open<PlainScreen>(origin)
    }

    @Test
    fun finishingReturnsTheResultThroughTheFirstScreenAndClosesTheFlow() {
        FlowCoordinator.startForResult(twoStepFlow(), origin, 7)
        // The request code passed to startForResult is used to start the first screen.
        assertEquals(7, shadowOf(origin).peekNextStartedActivityForResult().requestCode)
        val choice = open<ChoiceScreen>(origin)
        choice.next = "plain"
        FlowCoordinator.proceed(choice)
        val plain = open<PlainScreen>(choice)
        // currentContext is the screen opened most recently.
        assertSame(plain, FlowCoordinator.currentContext())

        FlowCoordinator.proceed(plain)
        // The result is set on the first screen, choice, not on plain, which finished the flow.
        assertEquals(Activity.RESULT_OK, shadowOf(choice).resultCode)
        assertTrue(shadowOf(choice).resultIntent.getBooleanExtra("done", false))
        assertTrue(choice.isFinishing && plain.isFinishing)
        assertNull(FlowCoordinator.currentFlow())
    }

    @Test
    fun aNestedFlowEntersWithTheOuterBundleAndLeavesForOuterSteps() {
        val outer = flow(origin) {
            setOrigin("choice")
            followedBy(marks("choice", post(ChoiceScreen::class.java))) { f, a ->
                f.putExtras(Bundle().apply { putString("picked", a.next) })
                "nested"
            }
            marks("nested", flow(origin) {
                // The nested flow's origin relay reads "picked" from the outer bundle, so the
                // screen's "inner" becomes the first inner tag.
                setOrigin("unused") { _, _, bundle -> bundle?.getString("picked") }
                // "last" is not defined inside the nested flow, so leaving "inner" continues with
                // the outer "last" step.
                followedBy(marks("inner", post(PlainScreen::class.java) { ignoreCondition() }), "last")
            })
            marks("last", post(OriginScreen::class.java))
        }
        FlowCoordinator.start(outer, origin)
        val choice = open<ChoiceScreen>(origin)
        choice.next = "inner"
        FlowCoordinator.proceed(choice)
        val inner = open<PlainScreen>(choice)
        assertEquals("inner", inner.intent.getStringExtra(FlowCoordinator.TAG_EXTRA))

        FlowCoordinator.proceed(inner)
        open<OriginScreen>(inner)
        // The last step has no relay, so the flow is over.
        assertNull(FlowCoordinator.currentFlow())
    }

    /** Getting started with a selection that holds no device leads to the main screen, as with no selection at all. */
    @Test
    fun gettingStartedWithNoDevicePickedLeadsToTheMainScreen() {
        // The key is present with an empty list, not left out.
        val noDevices = Bundle().apply { putParcelableArrayList("selectedDevices", arrayListOf<DeviceList.Device>()) }
        FlowCoordinator.start(GetStartedFlow(origin, FlowConstants.Source.ONBOARDING, null), origin, noDevices)
        assertEquals(MainActivity::class.java.name, shadowOf(origin).nextStartedActivity.component!!.className)
    }

    @Test
    fun terminatingCancelsAndARelayReturningNullStays() {
        FlowCoordinator.startForResult(twoStepFlow(), origin, 7)
        val choice = open<ChoiceScreen>(origin)
        choice.next = null
        FlowCoordinator.proceed(choice)
        // A relay that returns null starts no activity, and the flow stays on choice.
        assertNull(shadowOf(choice).nextStartedActivity)

        FlowCoordinator.terminate()
        // terminate cancels the first screen's result and finishes it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(choice).resultCode)
        assertTrue(choice.isFinishing)
        assertNull(FlowCoordinator.currentFlow())
    }
}
