/*
 * Hosts the drawer-based main screen and switches detail fragments in R.id.main_fragment_holder,
 * starting with MainFragment. Drawer buttons only store the requested fragment in
 * fragmentWillBeOpened, and it is opened once the drawer has finished closing. myFrags records
 * attached MyFragment instances as a back stack; its last entry receives back presses and FAB
 * clicks. UserViewModel's user fills the drawer header and is persisted under C.KEY_USER. Five
 * quick taps on the version text clear all preferences and log out.
 */
package net.belrilor.demirbas

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.Util
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg

import net.belrilor.demirbas.fragment.Demirbas.DemirbasSorgulamaFragment
import net.belrilor.demirbas.fragment.MainFragment
import net.belrilor.demirbas.fragment.barkod.BarkodFragment
import net.belrilor.demirbas.fragment.barkod.BluetoothFragment
import net.belrilor.demirbas.model.Module
import net.belrilor.demirbas.model.User
import net.belrilor.demirbas.viewmodels.UserViewModel

class MainActivity : MyFrgAct(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * sürüm yazısına art arda dokunma sayacı ve zaman aşımı
     **/
    var counter: Int = 0
    /**
     * Time in milliseconds of the last counted tap, or 0 after a reset.
     */
    var lastHitTime: Long = 0
    /**
     * Longest gap in milliseconds allowed between taps for them to count as one series.
     */
    var clkTimeOut: Int = 400


    /**
     * Set by onClick, then opened and cleared in onDrawerClosed.
     */
    private var fragmentWillBeOpened: Fragment? = null
    /**
     * The last element is treated as the current fragment. onBackPressed and getCurrentFragment
     * index it without an emptiness check.
     */
    private val myFrags: ArrayList<Fragment> = ArrayList<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Does nothing if the top fragment is not a Myfrg.
            getCurrentFragment()?.onFabClick()
        }
        val toggle = object : ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            // Opening after the close animation keeps the fragment transaction from running while
            // the drawer is still moving.
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (fragmentWillBeOpened != null)
                    openDetail(R.id.main_fragment_holder, fragmentWillBeOpened!!)
                fragmentWillBeOpened = null
            }
        }
        toggle.drawerArrowDrawable.setColor(ResourcesCompat.getColor(
                resources,
                R.color.colorAccent,
                null
        ))
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)


        openDetail(R.id.main_fragment_holder, MainFragment.newInstance())

        val model = ViewModelProvider(this).get(UserViewModel::class.java)
        // Seeds the LiveData with the stored user; the observer below then fills the header.
        model.user.postValue(getStoredUser())
        model.user.observe(this, Observer<User> { user ->
            if (user != null) {
                // Saves only when the serialized user differs from the stored one; the header
                // below reads getStoredUser() after that save.
                if (Util.getAsJson(getStoredUser()) != Util.getAsJson(user)) {
                    Util.savePref(this, C.KEY_USER, Util.getAsJson(user))
                }
                GlideApp.with(this)
                        .load(getImageUrl(getStoredUser().resimId))
                        .circleCrop()
                        .error(R.drawable.profile_placeholder)
                        .into(findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView>(R.id.imageMenu))
                findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.textTitle).text = getStoredUser().tanim
                // The subtitle is always cleared.
                findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.textSubTitle).text = ""
            }
        })
        val textVersion: TextView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.textVersion)
        textVersion.text = getString(R.string.version, "1.0b1")
        // Returning true on DOWN keeps the gesture so that UP is delivered.
        textVersion.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            return@OnTouchListener when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> true

                MotionEvent.ACTION_UP -> {
                    if (manageAction()) {
                        // commit() writes synchronously, so preferences are already empty when
                        // logout runs.
                        Util.getPrefs(this).edit().clear().commit()
                        logout()
                    }
                    false
                }
                else -> false
            }
        })
    }

    /**
     * Returns true once five taps arrive with no gap above clkTimeOut. The first tap counts
     * because counter is 0. A late tap resets the series and is not counted itself. Trace: taps
     * 1–3 are silent, tap 4 shows "1", and tap 5 shows "0" and returns true. The counter is not
     * reset after success, so a quick sixth tap also returns true.
     */
    fun manageAction(): Boolean {
        if (System.currentTimeMillis() - lastHitTime > clkTimeOut && counter != 0) {
            counter = 0
            lastHitTime = 0
            Util.log(String.format("clickcount=%d", counter))
            return false
        } else {
            ++counter
            Util.log(String.format("clickcount=%d", counter))
            lastHitTime = System.currentTimeMillis()
            if (counter > 3 && counter < 6)
                Util.showToast(this, (5 - counter).toString())

            if (counter < 5) {
                return false
            } else {
                return true
            }
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Only MyFragment instances are tracked, which makes the MyFragment cast in onBackPressed
        // valid.
        if (fragment !is MyFragment)
            return
        myFrags.add(fragment)
    }

    override fun onBackPressed() {
        // The top fragment gets the first chance; if it reports it handled back, nothing else
        // happens.
        if ((myFrags[myFrags.size - 1] as MyFragment).canGoback())
            return
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else if (myFrags.size > 1) {
            // Removes both the top entry and the one below it, then reopens the one below. If
            // reopening attaches it again, onAttachFragment appends it as the single last entry:
            // [A,B,C] becomes [A], then [A,B].
            val frg = myFrags[myFrags.size - 2]
            myFrags.removeAt(myFrags.size - 1)
            myFrags.remove(frg)
            openDetail(R.id.main_fragment_holder, frg)
        } else
            super.onBackPressed()
    }


    override fun onClick(v: View?) {
        // Drawer buttons only queue a fragment; it opens when the drawer closes. If the drawer is
        // already closed, the queued fragment waits for the next close.
        when (v?.id) {
            // The view's tag must be a Module, or the cast throws.
            R.id.dashBoardItem -> handleMainItemClick(v.tag as Module)
            R.id.btnAnasayfa -> fragmentWillBeOpened = MainFragment.newInstance()
            R.id.btnDemirbasSorgu -> fragmentWillBeOpened = DemirbasSorgulamaFragment.newInstance()
            R.id.btnBarkodIslem -> fragmentWillBeOpened = BarkodFragment.newInstance()
            R.id.btnAyarlar -> fragmentWillBeOpened = BluetoothFragment.newInstance()
            R.id.btnCikis -> logout()
            R.id.btnOgretici -> startActivity(Intent(this, OgreticiActivity::class.java))
        }
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    fun handleMainItemClick(module: Module) {
        // id 0 opens the query screen, id 1 does nothing, and any other id opens the barcode
        // screen.
        when (module.id) {
            0 -> openDetail(R.id.main_fragment_holder, DemirbasSorgulamaFragment.newInstance())
            1 -> {}
            else -> openDetail(R.id.main_fragment_holder, BarkodFragment.newInstance())
        }

    }


    /**
     * Closes the drawer only; returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Returns the top tracked fragment if it is a Myfrg, otherwise null.
     */
    fun getCurrentFragment(): Myfrg? {
        if (myFrags[myFrags.size - 1] is Myfrg)
            return myFrags[myFrags.size - 1] as Myfrg
        else
            return null
    }

    /**
     * Hiding and showing go through the animation helpers of MyFrgAct.
     */
    fun hideFab() = animateHide(findViewById<FloatingActionButton>(R.id.fab))
    fun showFab() = animateShow(findViewById<FloatingActionButton>(R.id.fab))
}
