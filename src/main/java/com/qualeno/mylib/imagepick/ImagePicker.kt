/*
 * Lets an activity or a fragment pick a photo from the gallery or take one with the camera, then
 * stores it as a rotated, size-limited JPEG in app storage. fotoSec checks runtime permissions and
 * either requests the missing ones or calls openImageIntent. openImageIntent creates a placeholder
 * file in foto and launches a chooser. The host must forward onRequestPermissionsResult,
 * onActivityResult and onResume. onActivityResult copies a gallery pick into foto, and saveFotoAs
 * rewrites that file in place before notifying onFileSavedListener. The foto and mRunnable fields
 * carry state between these callbacks.
 */
package com.qualeno.mylib.imagepick

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.crashlytics.android.Crashlytics
import com.qualeno.mylib.FileUtils
import com.qualeno.mylib.MyFragmentActivity
import com.qualeno.mylib.Util
import com.qualeno.mylib.fragments.MyFragment
import net.belrilor.demirbas.C
import net.belrilor.demirbas.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ImagePicker(
    val act: MyFragmentActivity? = null,
    val fragment: MyFragment? = null
) {
    /**
     * When both hosts are given, act wins for launching requests and for resolving the activity.
     */
    val isAct = act != null
    /**
     * The host must pass results carrying these request codes through unchanged, or the picker
     * never sees them.
     */
    val SELECT_IMAGE = 123
    val REQUEST_READ_PERM = 487

    interface OnFileSavedListener {
        fun onFileSaved(file: File)
    }

    /**
     * This listener is called only after saveFotoAs has written the final JPEG.
     */
    var onFileSavedListener: OnFileSavedListener? = null

    companion object {
        fun with(act: MyFragmentActivity) = ImagePicker(act = act)
        fun with(frg: MyFragment) = ImagePicker(fragment = frg)
    }

    /**
     * This is the target file, created before launch. The camera writes into it, gallery picks are
     * copied into it, and saveFotoAs overwrites it.
     */
    var foto: File? = null
    /**
     * A deferred permission notice, run once and cleared by onResume.
     */
    private var mRunnable: Runnable? = null

    fun fotoSec() {
        // ICE_CREAM_SANDWICH_MR1 is API 15, so runtime checks happen from API 16 on; older
        // versions open the chooser directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            val permissionCheckRead =
                ContextCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE)
            val permissionCheckWrite =
                ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE)
            val permissionCheckCamera = ContextCompat.checkSelfPermission(activity, CAMERA)
            val cameraPermissionNotGranted = permissionCheckCamera != PackageManager.PERMISSION_GRANTED
            val readPermissionNotGranted = permissionCheckRead != PackageManager.PERMISSION_GRANTED
            // Write permission counts as missing only on Q and later.
            val writePermissionNotGranted =
                permissionCheckWrite != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            val listPermissionsNeeded = ArrayList<String>()
            if (readPermissionNotGranted)
                listPermissionsNeeded.add(READ_EXTERNAL_STORAGE)
            if (writePermissionNotGranted)
                listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE)
            if (cameraPermissionNotGranted)
                listPermissionsNeeded.add(CAMERA)
            // If, for example, only the camera is denied, the request holds just CAMERA, and its
            // result arrives in onRequestPermissionsResult.
            if (listPermissionsNeeded.isNotEmpty()) {
                if (isAct) ActivityCompat.requestPermissions(act!!, listPermissionsNeeded.toTypedArray(), REQUEST_READ_PERM)
                else fragment!!.requestPermissions(listPermissionsNeeded.toTypedArray(), REQUEST_READ_PERM)
            } else
                openImageIntent()
        } else openImageIntent()
    }

    private fun openImageIntent() {
        try {
            // A null directory makes !! throw, which the catch below turns into an error dialog
            // with no launch.
            val output = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            output.apply {
                if (!exists()) mkdirs()
            }
            // The name has second precision, so two picks in the same second reuse the existing
            // file rather than creating a new one.
            val hms = SimpleDateFormat("dMMyyHHmmss").format(Date())
            val resimAdi = String.format("omega_resim_%s.jpg", hms)
            foto = File(output, resimAdi)
            foto!!.apply {
                if (!exists())
                    createNewFile()
            }

        } catch (e: Exception) {
            activity.showErrorDialog(getString(R.string.resim_olustur_hata))
            return
        }
        if (isAct)
            act!!.startActivityForResult(pickImageIntent, SELECT_IMAGE)
        else if (fragment != null)
            fragment.startActivityForResult(pickImageIntent, SELECT_IMAGE)
        else throw Exception("both activity and fragment were null in image picker")
    }

    /**
     * The intent is rebuilt on every access and reads foto with !!, so it is used only after
     * openImageIntent has set foto. The camera option is offered only while camera permission is
     * granted, and its output URI points at foto through the FileProvider authority.
     */
    private val pickImageIntent: Intent
        get() {
            val galleryIntent =
                Intent(Intent.ACTION_PICK).apply {
                    setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                }
            val intentList = ArrayList<Intent>()
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(activity, "net.belrilor.demirbas.fileprovider", foto!!)
                )
            }
            val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.pick_image_from))

            if (ContextCompat.checkSelfPermission(activity, CAMERA) == PackageManager.PERMISSION_GRANTED)
                intentList.add(cameraIntent)
            return chooserIntent.apply {
                putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toTypedArray()
                )
            }
        }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_READ_PERM) {
            // Each requested permission is paired with its result. A storage permission that was
            // not requested keeps its current state, so one granted earlier counts as granted.
            val permissionMap = listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
                .associateWith { ContextCompat.checkSelfPermission(activity, it) } + permissions.zip(grantResults.toTypedArray()).toMap()
            // count reaches 3 only when all three permissions were requested in this round and all
            // were granted.
            var count = 0
            grantResults.forEach {
                if (it == PERMISSION_GRANTED) count++
            }

            // all granted, or the storage permissions needed on this Android version are granted
            if (count == 3 || (Util.isQ() && (permissionMap[WRITE_EXTERNAL_STORAGE] != null && permissionMap[WRITE_EXTERNAL_STORAGE] == PERMISSION_GRANTED) && permissionMap[READ_EXTERNAL_STORAGE] != null && permissionMap[READ_EXTERNAL_STORAGE] == PERMISSION_GRANTED) || (!Util.isQ() && permissionMap[READ_EXTERNAL_STORAGE] != null && permissionMap[READ_EXTERNAL_STORAGE] == PERMISSION_GRANTED))
                openImageIntent()
            else mRunnable = Runnable {
                activity.showInfo(getString(R.string.permission_notice))
                mRunnable = null
            }
        }
    }

    private fun saveFotoAs(foto: File) {
        // If decoding fails, an error dialog is shown and the listener is not called.
        val myBitmap = BitmapFactory.decodeFile(foto.path)
            ?: return activity.showErrorDialog(getString(R.string.resim_dosyasi_okunamadi))
        var angle = 0F
        try {
            val exif = ExifInterface(foto.absolutePath)
            // EXIF orientation maps to clockwise degrees. Flips and undefined values give 0, and a
            // failed EXIF read also leaves 0.
            angle = when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                else -> 0F
            }
        } catch (ignore: Exception) {
        }

        val matrix = Matrix().apply {
            postRotate(angle)
        }

        var rotatedBitmap =
            Bitmap.createBitmap(
                myBitmap,
                0,
                0,
                myBitmap.width,
                myBitmap.height,
                matrix,
                true
            )

        // The ratio is taken once and reused by both steps. A 3000x4000 portrait (ratio 0.75) with
        // limit S is first scaled to S by S/0.75, then, since that height is still above S, to
        // 0.75·S by S.
        val boyut = rotatedBitmap.width.toFloat() / rotatedBitmap.height
        if (rotatedBitmap.width > C.IMAGE_SIZE) {
            val h = (C.IMAGE_SIZE / boyut).toInt()
            rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, C.IMAGE_SIZE, h, false)
        }
        if (rotatedBitmap.height > C.IMAGE_SIZE) {
            val w = (C.IMAGE_SIZE * boyut).toInt()
            rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, w, C.IMAGE_SIZE, false)
        }

        var out: FileOutputStream? = null
        try {
            // This rewrites the same file that was decoded, at C.IMAGE_QUALITY.
            out = FileOutputStream(foto)
            if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, C.IMAGE_QUALITY, out))
                throw IOException("JPEG could not be written to ${foto.path}")
        } catch (e: Exception) {
            e.printStackTrace()
            activity.showErrorDialog(getString(R.string.resim_olustur_hata))
            return
        } finally {
            // Errors on close are ignored; the result has already been decided above.
            try {
                out?.close()
            } catch (e: Exception) {
            }
        }

        // Reached only when the JPEG was written in full.
        onFileSavedListener?.onFileSaved(foto)

    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_IMAGE) {
                // A gallery pick returns a URI. Without one, as when the capture went to
                // EXTRA_OUTPUT, the placeholder in foto is processed directly.
                if (data?.data != null) {
                    val resimYolu = data.data
                    // eskiFoto keeps the placeholder. After a successful copy, foto points back to
                    // it, so saveFotoAs rewrites the app's copy and not the gallery original.
                    val eskiFoto = foto
                    val yol = FileUtils.getPath(activity, resimYolu)
                    if (yol == null) {
                        activity.showErrorDialog(getString(R.string.resim_dosyasi_okunamadi))
                        return
                    }
                    foto = File(yol)
                    try {
                        // On Q and later the copy reads from the URI; on earlier versions it reads
                        // from the resolved file path.
                        if (Util.isQ()) {
                            FileUtils.copyFile(activity, resimYolu, eskiFoto)
                        } else
                            Util.copyFile(foto, eskiFoto)
                        foto = eskiFoto
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Crashlytics.logException(e)

                        activity.showErrorDialog(getString(R.string.resim_dosyasi_kopyalanamadi))
                        return
                    }
                }
                foto?.let {
                    saveFotoAs(it)
                }
            }
        } else if (requestCode == SELECT_IMAGE) {
            // On cancel or failure the placeholder is deleted. Any exception, including a null
            // foto, is ignored.
            try {
                foto!!.delete()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The host must call this from its own onResume to show a pending permission notice.
     */
    fun onResume() {
        mRunnable?.run()
    }

    /**
     * The activity comes from act, or else from the fragment's getAct. It throws when neither
     * yields one, which also aborts any caller such as getString.
     */
    private val activity: MyFragmentActivity
        get() {
            return if (isAct)
                act!!
            else if (fragment != null)
                fragment.getAct() ?: throw Exception("both activity and fragment were null in image picker")
            else throw Exception("both activity and fragment were null in image picker")
        }

    private fun getString(id: Int): String = activity.getString(id)

}
