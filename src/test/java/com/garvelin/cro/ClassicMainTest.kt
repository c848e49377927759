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
        AppPreferences.setGKUser(app, GKUser().apply { garvelinCode = "ABC123"; guid = "user-guid"; email = "pat@example.com" })
        AppPreferences.setLoggedIn(app, true)
        AppPreferences.setGKPreferences(app, GKPreferences())
        val looper = shadowOf(Looper.getMainLooper())
        val reading = GKReading().apply { bg = ConversionUtil.mgdlToInternal(50.0); timestampGMT = Date(); guid = "r1" }
        val hypo = HypoDetectionUtility.performHypoDetection(app, listOf(reading)).newHypos.single()
        DatabaseHelper.getHelper(app).createOrUpdate(app, hypo)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idle()
        val content = { main.supportFragmentManager.findFragmentById(R.id.content) }
        println("HOME: " + content())
        for (id in listOf(R.id.graphs_button, R.id.history_button, R.id.home_button)) {
            try { main.findViewById<View>(id).performClick(); looper.idle(); println("TAB: " + content()) } catch (e: Throwable) { e.printStackTrace() }
        }
        try { main.findViewById<View>(R.id.navigation_profile).performClick(); looper.idle(); println("PROFILE: " + content()) } catch (e: Throwable) { e.printStackTrace() }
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
        } catch (e: Throwable) { e.printStackTrace() }
    }
}
