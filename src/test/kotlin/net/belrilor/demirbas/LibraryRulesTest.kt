/*
 * Checks the numeric rules of the library parts: the decimal text watcher's formatting, the
 * picker's EXIF rotation and 2000-pixel bound, the offsets two item decorations give, and how
 * Params joins its pairs. Each test builds a SecActivity host; the decoration test reuses one
 * RecyclerView and a list of seven files, replacing the manager, decoration and adapter for each
 * case.
 */
package net.belrilor.demirbas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualeno.mylib.customListeners.DecimalFormatTextWatcher
import com.qualeno.mylib.imagepick.ImagePicker
import com.qualeno.mylib.objects.BasicNameValuePair
import com.qualeno.mylib.objects.Params
import com.qualeno.mylib.ui.CustomSpacesItemDecoration
import com.qualeno.mylib.ui.GridDividerItemDecoration
import net.belrilor.demirbas.adapter.AddImagesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 16: the rules the library parts rest on. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun host() = Robolectric.buildActivity(SecActivity::class.java).setup().get()

    /**
     * While focused the field keeps plain digits with a comma and two decimals, so typing
     * 1234.5678 gives 1234,56. Losing focus adds dot grouping and the unit, giving 1.234,56 TL,
     * and focusing again strips both. With the pattern ",0" no decimals are kept, so typing
     * 12.34567 shows 1.234.567 once focus leaves.
     */
    @Test
    fun numbersTakeTurkishGroupingDecimalsAndUnit() {
        val activity = host()
        val amount = EditText(activity)
        val other = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(amount); addView(other) })
        val watcher = DecimalFormatTextWatcher()
        watcher.setEditText(amount)
        watcher.setBirim("TL")
        // The watcher reformats on focus changes, so the field holds focus while typing and a
        // second field is there to take focus away.
        amount.requestFocus()
        "1234.5678".forEach { amount.text.append(it) }
        assertEquals("1234,56", amount.text.toString())
        other.requestFocus()
        assertEquals("1.234,56 TL", amount.text.toString())
        amount.requestFocus()
        assertEquals("1.234,56", amount.text.toString())
        // A third decimal is refused while focused, so the text stays at two decimals.
        amount.text.append("7")
        assertEquals("1234,56", amount.text.toString())
        amount.text.delete(0, 1)
        other.requestFocus()
        assertEquals("234,56 TL", amount.text.toString())

        val count = EditText(activity)
        val next = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(count); addView(next) })
        DecimalFormatTextWatcher(",0").setEditText(count)
        count.requestFocus()
        "12.34567".forEach { count.text.append(it) }
        next.requestFocus()
        assertEquals("1.234.567", count.text.toString())
    }

    @Test
    fun cameraPhotosAreTurnedByExifAndKeptWithin2000Pixels() {
        val activity = host()
        // With every permission granted up front, fotoSec goes straight to the chooser without a
        // permission round.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        TestEnv.forgetFileProviderRoots()
        val picker = ImagePicker.with(activity)
        // Each shot calls fotoSec for a fresh target file, writes a JPEG with the given
        // orientation tag into it, sends an OK result without data, and returns the size that was
        // saved.
        fun shoot(w: Int, h: Int, orientation: Int): Pair<Int, Int> {
            picker.fotoSec()
            val photo = picker.foto!!
            photo.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            picker.onActivityResult(picker.SELECT_IMAGE, Activity.RESULT_OK, null)
            assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ExifInterface(photo.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
            return BitmapFactory.decodeFile(photo.path).let { it.width to it.height }
        }
        // The photo is turned upright by its EXIF tag, the tag is cleared, and the longer side is
        // cut to 2000 with the ratio kept. 2400x1800 turned 90 or 270 becomes 1800x2400 and then
        // 1500x2000; 4400x1000 becomes 2000x454, since 1000*2000/4400 = 454.5 is truncated;
        // 400x300 stays as it is.
        assertEquals(1500 to 2000, shoot(2400, 1800, ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(1500 to 2000, shoot(2400, 1800, ExifInterface.ORIENTATION_ROTATE_270))
        assertEquals(2000 to 1500, shoot(2400, 1800, ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(2000 to 454, shoot(4400, 1000, ExifInterface.ORIENTATION_NORMAL))
        assertEquals(300 to 2000, shoot(600, 4000, ExifInterface.ORIENTATION_NORMAL))
        assertEquals(400 to 300, shoot(400, 300, ExifInterface.ORIENTATION_NORMAL))
    }

    /**
     * GridDividerItemDecoration puts the column gap on a cell's left unless it starts a row, and
     * the row gap on its top unless it is in the first row. With setHasHeader(true) the first item
     * is left out of that counting, so the next three items form the first row and item 4 starts
     * the second with 3 on top. CustomSpacesItemDecoration(8, 4) gives 4 on each side, 8 below,
     * and 8 above the first item only; a header gets only the bottom space, and laid out
     * horizontally, items after the first lose their left space.
     */
    @Test
    fun decorationsOffsetCellsAndRows() {
        val activity = host()
        val files = (1..7).map { File(activity.cacheDir, "$it.jpg") as Any }.toMutableList()
        val list = RecyclerView(activity)
        activity.setContentView(list)
        fun offsets(manager: RecyclerView.LayoutManager, decoration: RecyclerView.ItemDecoration, count: Int): List<List<Int>> {
            list.layoutManager = manager
            // Earlier decorations are removed so only the decoration under test adds to the
            // offsets.
            while (list.itemDecorationCount > 0) list.removeItemDecorationAt(0)
            list.addItemDecoration(decoration)
            list.adapter = AddImagesAdapter(activity, files.take(count).toMutableList()).setHasAddItem(false)
            idle()
            // Drawing into a 1000 by 1000 bitmap runs the decoration's drawing as well as its
            // offsets, which are then read from the layout manager.
            list.draw(Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)))
            return (0 until list.childCount).map { i ->
                val v = list.getChildAt(i)
                listOf(manager.getLeftDecorationWidth(v), manager.getTopDecorationHeight(v),
                    manager.getRightDecorationWidth(v), manager.getBottomDecorationHeight(v))
            }
        }
        // The gaps come from the drawables' sizes: 5 wide between columns and 3 high between rows.
        val columnGap = GradientDrawable().apply { setSize(5, 1) }
        val rowGap = GradientDrawable().apply { setSize(1, 3) }
        val grid = offsets(GridLayoutManager(activity, 3), GridDividerItemDecoration(columnGap, rowGap, 3), 7)
        assertEquals(listOf(0, 0, 0, 0), grid[0])
        assertEquals(listOf(5, 0, 0, 0), grid[2])
        assertEquals(listOf(0, 3, 0, 0), grid[3])
        assertEquals(listOf(5, 3, 0, 0), grid[4])
        val withHeader = offsets(GridLayoutManager(activity, 3),
            GridDividerItemDecoration(columnGap, rowGap, 3).setHasHeader(true), 7)
        assertEquals(listOf(listOf(0, 0, 0, 0), listOf(0, 0, 0, 0), listOf(5, 0, 0, 0)), withHeader.take(3))
        assertEquals(listOf(0, 3, 0, 0), withHeader[4])
        // Two items, fewer than one full row, are laid out with nothing asserted; the case only
        // has to run without failing.
        offsets(GridLayoutManager(activity, 3), GridDividerItemDecoration(columnGap, rowGap, 3), 2)

        val rows = offsets(LinearLayoutManager(activity), CustomSpacesItemDecoration(8, 4), 3)
        assertEquals(listOf(listOf(4, 8, 4, 8), listOf(4, 0, 4, 8), listOf(4, 0, 4, 8)), rows)
        val headed = offsets(LinearLayoutManager(activity), CustomSpacesItemDecoration(8, 4, true), 2)
        assertEquals(listOf(listOf(0, 0, 0, 8), listOf(4, 0, 4, 8)), headed)
        val across = offsets(LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false),
            CustomSpacesItemDecoration(8, 4).setOrientation(RecyclerView.HORIZONTAL), 2)
        assertEquals(listOf(listOf(4, 8, 4, 8), listOf(0, 8, 4, 8)), across)
    }

    /**
     * Params joins name=value pairs after a leading ampersand, and adding a name again replaces
     * its value, so kullId ends as 4. Either pair order is accepted, toString gives the same text
     * on every call, and an empty Params still gives a single ampersand.
     */
    @Test
    fun paramsJoinPairsWithAmpersands() {
        val params = Params()
        params.add(BasicNameValuePair("kullId", "3"))
        params.add("refGrup", "MAKINE")
        params.add("kullId", "4")
        val text = params.toString()
        assertTrue(text, text == "&kullId=4&refGrup=MAKINE" || text == "&refGrup=MAKINE&kullId=4")
        assertEquals(text, params.toString())
        assertEquals("&", Params().toString())
    }
}
