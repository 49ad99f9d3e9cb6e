/*
 * Drives the library's image picker, dialogs, image list adapter, JSON helpers and coroutine
 * helpers from a SecActivity host under Robolectric. Each test builds a fresh host, and where
 * posted work matters it runs the main looper with idle() before asserting. The picker test
 * follows one picker through a denied and then granted permission request, a chooser offering the
 * camera, a gallery image copied into the target file, and a cancel that deletes that file.
 */
package net.belrilor.demirbas

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualeno.mylib.imagepick.ImagePicker
import com.qualeno.mylib.interfaces.toObject
import com.qualeno.mylib.ui.CustomDialog
import com.qualeno.mylib.util.Coroutines
import com.qualeno.mylib.util.fromJson
import com.qualeno.mylib.util.toJson
import kotlinx.coroutines.runBlocking
import net.belrilor.demirbas.adapter.AddImagesAdapter
import net.belrilor.demirbas.adapter.animAdapter.SlideScaleBottomAdapter
import net.belrilor.demirbas.model.Printer
import net.belrilor.demirbas.model.User
import net.belrilor.demirbas.ui.TimePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.time.Duration

/** Job 16: the library parts, each used the way its comments tell a caller to use it. */
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /**
     * Runs everything queued on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun host() = Robolectric.buildActivity(SecActivity::class.java).setup().get()

    @Test
    fun imagePickerAsksPermissionsThenCopiesThePickedImage() {
        val activity = host()
        TestEnv.forgetFileProviderRoots()
        val picker = ImagePicker.with(activity)
        var saved: File? = null
        picker.onFileSavedListener = object : ImagePicker.OnFileSavedListener {
            override fun onFileSaved(file: File) { saved = file }
        }
        picker.fotoSec()
        val asked = shadowOf(activity).lastRequestedPermission
        // All three permissions are asked at once under REQUEST_READ_PERM.
        assertEquals(picker.REQUEST_READ_PERM, asked.requestCode)
        assertEquals(setOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA), asked.requestedPermissions.toSet())
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // A denial shows the permission_notice dialog only after onResume and a looper pass, so
        // both come before the latest dialog is read.
        picker.onResume()
        idle()
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permission_notice), notice.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The grant is recorded app-wide as well as passed in the results; the later fotoSec
        // relies on it to ask only for the camera.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // Granting starts a chooser for SELECT_IMAGE whose main intent is ACTION_PICK and whose
        // one extra choice is the camera, writing to the picker's target file through the app's
        // FileProvider authority.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(picker.SELECT_IMAGE, chooser.requestCode)
        assertEquals(Intent.ACTION_PICK, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val target = picker.foto!!
        assertTrue(target.exists() && target.length() == 0L)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("net.belrilor.demirbas.fileprovider", output.authority)

        // A 300 by 200 JPEG is served under a content URI for the picker to read; its bytes are
        // kept to show the picker copies the source without changing it.
        val picked = File(activity.cacheDir, "gallery.jpg")
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pickedBytes = picked.readBytes()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(picked) }
        // A RESULT_OK carrying a URI copies the image into the target and reports that file
        // through onFileSaved.
        picker.onActivityResult(picker.SELECT_IMAGE, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(target, saved)
        val copy = BitmapFactory.decodeFile(target.path)
        assertEquals(300 to 200, copy.width to copy.height)
        assertTrue(pickedBytes.contentEquals(picked.readBytes()))

        // A canceled result with null data deletes the target file made for the camera.
        picker.onActivityResult(picker.SELECT_IMAGE, Activity.RESULT_CANCELED, null)
        assertFalse(target.exists())

        // storage granted earlier, so only the camera is asked for; granting it opens the picker
        shadowOf(activity.application).denyPermissions(CAMERA)
        picker.fotoSec()
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(CAMERA)
        picker.onRequestPermissionsResult(picker.REQUEST_READ_PERM, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(picker.SELECT_IMAGE, shadowOf(activity).nextStartedActivityForResult?.requestCode)
    }

    /**
     * CustomDialog takes either a ready view, which it shows and exposes as view, or a layout id
     * with a theme. TimePickerDialog reports its initial 14:35 on OK and dismisses, while cancel
     * never calls the listener.
     */
    @Test
    fun dialogsShowTheirViewsAndReportTheTime() {
        val activity = host()
        val content = TextView(activity)
        val plain = CustomDialog(activity, content).apply { show() }
        assertTrue(plain.isShowing && content.parent != null && plain.view === content)
        val fromLayout = CustomDialog(activity, R.layout.login, R.style.Theme_UserDialog).apply { show() }
        assertEquals(R.id.root, fromLayout.view.id)

        // time stays null unless the listener runs, which is how the cancel case is checked.
        var time: Pair<Int, Int>? = null
        TimePickerDialog(activity, { _, h, m -> time = h to m }, 14, 35, true).show()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(14 to 35, time)
        assertFalse(dialog.isShowing)
        time = null
        TimePickerDialog(activity, { _, h, m -> time = h to m }, 9, 5, true).show()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_cancel).performClick()
        assertEquals(null, time)
    }

    /**
     * AddImagesAdapter holds files alongside a non-file entry such as 7 and adds a footer row, so
     * two entries give three rows. Each row enters at scale 0.5 and rotationX -60 and ends at 1
     * and 0.
     */
    @Test
    fun imageAdapterKeepsFilesAndFooterAndAnimatesItsRows() {
        val activity = host()
        val dir = activity.cacheDir
        val a = File(dir, "a.jpg").apply { writeText("a") }
        val b = File(dir, "b.jpg").apply { writeText("b") }
        val adapter = AddImagesAdapter(activity, mutableListOf(a, 7))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val entering = mutableListOf<Pair<Float, Float>>()
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) { entering += view.scaleX to view.rotationX }
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        list.adapter = SlideScaleBottomAdapter(adapter)
        activity.setContentView(list)
        // One second on the clock lets the entry animation finish, so the last row is back at full
        // scale and flat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(List(3) { 0.5f to -60f }, entering)
        assertEquals(1f to 0f, list.getChildAt(2).scaleX to list.getChildAt(2).rotationX)

        // addItem refuses a file already in the list and returns false.
        assertTrue(adapter.addItem(b))
        assertFalse(adapter.addItem(b))
        // a is already present, so addItems appends only c.jpg.
        adapter.addItems(mutableListOf(a, File(dir, "c.jpg")))
        idle()
        assertEquals(listOf(a, 7, b, File(dir, "c.jpg")), adapter.items)
        assertEquals(5, list.childCount)
        // removeFiles deletes the listed files from disk and drops them, leaving only the footer
        // row.
        adapter.removeItem(7)
        adapter.removeFiles()
        idle()
        assertFalse(a.exists() || b.exists())
        assertEquals(1, list.childCount)
    }

    /**
     * Whether or not there is a footer, addItems must notify one insert at position 1, after the
     * existing file and before any footer, and the notified count must track itemCount.
     */
    @Test
    fun imageAdapterReportsTheFilesItAddsAsInserted() {
        val activity = host()
        val a = File(activity.cacheDir, "a.jpg")
        val b = File(activity.cacheDir, "b.jpg")
        for (footer in listOf(true, false)) {
            val adapter = AddImagesAdapter(activity, mutableListOf(a)).setHasAddItem(footer)
            var rows = adapter.itemCount
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(start: Int, count: Int) {
                    assertEquals(1, start)
                    rows += count
                }
            })
            adapter.addItems(mutableListOf(a, b))
            assertEquals(adapter.itemCount, rows)
        }
    }

    /**
     * toJSON writes a Printer's address and name, toObject reads it back, fromJson maps
     * TB_KULLANICI_ID and KLL_KOD onto User, and toJson matches toJSON. Coroutines.io runs its
     * block off the main thread and is joined through runBlocking, while Coroutines.main lands on
     * the main thread once idle() runs what it posted.
     */
    @Test
    fun jsonHelpersAndCoroutines() {
        val printer = Printer("00:11:22", "Sewoo")
        assertEquals("{\"address\":\"00:11:22\",\"name\":\"Sewoo\"}", printer.toJSON())
        assertEquals("Sewoo", printer.toJSON().toObject<Printer>().name)
        val users = "[{\"TB_KULLANICI_ID\":3,\"KLL_KOD\":\"ali\"}]".fromJson<List<User>>()
        assertEquals("ali", users.single().kod)
        assertEquals(printer.toJSON(), printer.toJson())

        var worker: Thread? = null
        runBlocking { Coroutines.io { worker = Thread.currentThread() }.join() }
        assertNotEquals(Looper.getMainLooper().thread, worker)
        var onMain: Thread? = null
        Coroutines.main { onMain = Thread.currentThread() }
        idle()
        assertEquals(Looper.getMainLooper().thread, onMain)
    }
}
