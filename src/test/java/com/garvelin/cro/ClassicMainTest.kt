package com.garvelin.cro

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.devicesync.util.HypoDetectionUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.util.ConversionUtil
import com.garvelin.util.GKConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCroApplication::class)
class ClassicMainTest {
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(GKConfig.isCro(app))
        val server = com.garvelin.logbook.start.Host.startServer()
        val intent = com.garvelin.logbook.start.Host.signIn(server, "pat@example.com", "Secret123!")
        println("SIGNED IN -> " + intent)
        val looper = shadowOf(Looper.getMainLooper())
        val reading = GKReading().apply { bg = ConversionUtil.mgdlToInternal(50.0); timestampGMT = Date(); guid = "r1" }
        val hypo = HypoDetectionUtility.performHypoDetection(app, listOf(reading)).newHypos.single()
        DatabaseHelper.getHelper(app).createOrUpdate(app, hypo)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(40) { looper.idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
        looper.idle()
        val content = { main.supportFragmentManager.findFragmentById(R.id.content) }
        println("HOME: " + content())
        for (id in listOf(R.id.graphs_button, R.id.history_button, R.id.home_button)) {
            try { main.findViewById<View>(id).performClick(); looper.idle(); println("TAB: " + content()) } catch (e: Throwable) { e.printStackTrace() }
        }
        try {
            val drawer = main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
            drawer.openDrawer(androidx.core.view.GravityCompat.START); looper.idleFor(java.time.Duration.ofSeconds(1))
            println("DRAWER open " + drawer.isDrawerOpen(androidx.core.view.GravityCompat.START))
            main.findViewById<View>(R.id.navigation_profile).performClick(); looper.idleFor(java.time.Duration.ofSeconds(1)); looper.idle()
            println("PROFILE: " + content())
            for (id in listOf(R.id.navigation_reminders, R.id.navigation_share_report, R.id.navigation_about, R.id.navigation_diagnostics)) {
                drawer.openDrawer(androidx.core.view.GravityCompat.START); looper.idleFor(java.time.Duration.ofSeconds(1))
                main.findViewById<View>(id).performClick(); looper.idleFor(java.time.Duration.ofSeconds(1))
                println("DRAWER item -> " + shadowOf(main).nextStartedActivity)
            }
        } catch (e: Throwable) { e.printStackTrace() }
        try { main.goToFragment(MainActivity.Tab.HYPO); looper.idle(); println("HYPO: " + content())
            val list = main.findViewById<ListView>(R.id.hypo_list)
            repeat(100) { if (list.adapter.count < 3) { looper.idle(); Thread.sleep(20) } }
            println("HYPO rows " + list.adapter.count + " " + list.childCount)
            list.getChildAt(1)?.performClick(); looper.idle()
            println("STARTED " + shadowOf(main).nextStartedActivity)
        } catch (e: Throwable) { e.printStackTrace() }
        try {
            val survey = Robolectric.buildActivity(HypoSurveyActivity::class.java,
                Intent(app, HypoSurveyActivity::class.java).putExtra("hypoSurveyHypoEvent", hypo)).setup().get()
            looper.idle()
            println("SURVEY up " + survey)
            val vp = survey.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)
            repeat(6) {
                val page = survey.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${vp.currentItem}")!!.requireView()
                val grid = page.findViewById<android.widget.GridView?>(R.id.multiselect_grid)
                println("SURVEY page ${vp.currentItem} grid=${grid?.adapter?.count}")
                grid?.let { g -> g.performItemClick(g.adapter.getView(0, null, g), 0, 0) }
                page.findViewById<View>(R.id.action_button).performClick(); looper.idle()
                page.findViewById<View>(R.id.action_button).performClick(); looper.idle()
            }
            println("SURVEY finishing=${survey.isFinishing} stored=" + DatabaseHelper.getHelper(app).hypoDao.queryForAll().map { "${it.symptoms}/${it.causes}/${it.treatments}" })
        } catch (e: Throwable) { e.printStackTrace() }
        try {
            main.goToFragment(MainActivity.Tab.PROFILE); looper.idle()
            main.findViewById<View>(R.id.logOutButton).performClick(); looper.idle()
            val dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as androidx.appcompat.app.AlertDialog?
            println("LOGOUT DIALOG " + dlg)
            dlg?.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.performClick()
            println("AFTER LOGOUT " + com.garvelin.logbook.start.Host.nextStarted())
        } catch (e: Throwable) { e.printStackTrace() }
    }
}
