/*
 * Drives the sync-hardware order flow under Robolectric against a server started for each test,
 * and checks one rule of order tracking. The flow moves from screen to screen the way the app
 * does. Each step takes the intent the previous screen started, uses open to check that it names
 * the expected screen, builds that screen, and then acts on it. The screens must therefore be
 * reached in the order the app starts them. settle polls a condition while it advances the main
 * looper and sleeps, so server replies from other threads can land. The second test writes one
 * order straight to the database and asks the tracking utility about it.
 */
package com.garvelin.logbook.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.library.ui.ListItemTextCheckbox
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.redesign.AccountActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.SelectUsbTypeActivity
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.server.StandInServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ordering sync hardware from the account screen: device types, the device list, the cart of the server's products, the shop. */
@RunWith(RobolectricTestRunner::class)
class OrderHardwareTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop shuts
     * down afterwards.
     */
    private val server: StandInServer = Host.startServer()
    /**
     * Shadow of the main looper, used to run posted work and to move its clock forward.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = server.stop()

    /**
     * Fails at once if the started intent names a different screen than expected. Otherwise it
     * builds that screen with the intent through setup (create, start, resume), so the screen
     * receives the intent's extras. The !! throws if the intent has no explicit component.
     */
    private inline fun <reified A : Activity> open(intent: Intent): A {
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    /**
     * Makes at most 100 rounds of 20 ms looper time plus 20 ms real sleep, about 4 s in all. It
     * never fails by itself, so the assertion after it reports a timeout. Once done() holds, the
     * remaining rounds do nothing.
     */
    private fun settle(done: () -> Boolean) = repeat(100) { if (!done()) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    @Test
    fun aCableMetersCartShowsTheServersProductAndContinuesToTheShop() {
        // Host.signIn's account is in the USA ("usa"), where hardware is ordered from (UserUtil.canOrderHardware).
        Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).create()
        Host.awaitAppConfig()
        // Account is built without an intent. The tap on its order button starts the device-type
        // screen, which the next line takes and checks.
        Robolectric.buildActivity(AccountActivity::class.java).setup().get().findViewById<View>(R.id.orderSyncHardwareButton).performClick()
        val types = open<FtueDeviceTypeSelectionActivity>(Host.nextStarted())
        // The meter row appears later, so the test waits until it is visible before tapping its
        // checkbox.
        settle { types.findViewById<View>(R.id.bgmRow).visibility == View.VISIBLE }
        types.findViewById<ListItemTextCheckbox>(R.id.bgmRow).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()

        val devices = open<DeviceListActivity>(Host.nextStarted())
        // The device list shows its page as a fragment, so the test waits until one is attached
        // before reading its views.
        settle { devices.supportFragmentManager.fragments.isNotEmpty() }
        val page = devices.supportFragmentManager.fragments.first().requireView()
        val list = page.findViewById<ListView>(R.id.listView)
        // Gives the list 100 ms of looper time to fill and lay out before its rows are read.
        looper.idleFor(Duration.ofMillis(100))
        // A row that is not laid out as a child is built from the adapter instead, so an
        // off-screen row can still be found. When no row reads Contour USB, the error lists the
        // names that were seen.
        val rows = (0 until list.adapter.count).map { list.getChildAt(it) ?: list.adapter.getView(it, null, list) }
        (rows.firstOrNull { it.findViewById<TextView>(R.id.device_name_text)?.text == "Contour USB" } ?: error("rows: " + rows.map { it.findViewById<TextView>(R.id.device_name_text)?.text }))
            .findViewById<View>(R.id.device_checkbox).performClick()
        // Runs the checkbox's posted work before Done is pressed.
        looper.idle()
        page.findViewById<View>(R.id.doneButton).performClick()
        // Continue on the USB-type screen leads straight to the cart.
        open<SelectUsbTypeActivity>(Host.nextStarted()).findViewById<View>(R.id.continueButton).performClick()

        val cart = open<ShoppingCartActivity>(Host.nextStarted())
        val cells = cart.findViewById<LinearLayout>(R.id.shoppingCartLayout)
        // Cells are added only once the cart has its products, so the test waits for the first
        // one.
        settle { cells.childCount > 0 }
        // The cable's cell carries the price of its product on the server (products.json: variant 31, 4.99).
        val title = cells.getChildAt(0).findViewById<TextView>(R.id.cell_title).text.toString()
        // The title is passed as the failure message, so a failing run shows the text that was
        // actually rendered.
        assertTrue(title, title.contains("4.99"))
        assertTrue(cart.findViewById<TextView>(R.id.priceText).text.contains("4.99"))
        // Each cell spans the cart, one under another.
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, cells.getChildAt(0).layoutParams.width)
        cart.findViewById<View>(R.id.continueButton).performClick()
        // The shop is opened with the cart's uri extra, and the check ties it to the variant named
        // above.
        assertEquals("31:1", open<ShopActivity>(Host.nextStarted()).intent.getStringExtra("uri"))
    }

    @Test
    fun aDeletedShippedOrderDoesNotCountAsARecentOrder() {
        // The order is written straight to the database, with no server and no flow involved.
        val app = RuntimeEnvironment.getApplication()
        // The order is marked both shipped and soft-deleted. hasRecentOrder must still report
        // false, so the deletion outweighs the shipped status.
        val order = GKOrder().apply { orderStatus = GKOrder.OrderStatus.SHIPPED; softDeleted = true }
        DatabaseHelper.getHelper(app).createOrUpdate(app, order)

        assertFalse(ShipmentTrackingUtility.hasRecentOrder(app))
    }
}
