/*
 * Dashboard list where position 0 is the header view passed in and every later position is a
 * Module tile, shifted by one. Clicks on tiles go to the activity, which must implement
 * View.OnClickListener. The header image click is wired only if the activity implements it.
 * updateHeader fills the header with the user's name, code, today's date and profile image.
 */
package net.belrilor.demirbas.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.qualeno.mylib.MyFrgAct
import java.text.SimpleDateFormat
import java.util.Calendar
import net.belrilor.demirbas.GlideApp
import net.belrilor.demirbas.R
import net.belrilor.demirbas.model.Module
import net.belrilor.demirbas.model.User

class MainAdapter(context: FragmentActivity?, val list: List<Module>, val header: View) : MyRecyclerAdapter<RecyclerView.ViewHolder>(context!!) {

    var onClickListener: View.OnClickListener

    init {
        // A non-null context that does not implement View.OnClickListener throws here. A null
        // context already throws at the constructor's context!!.
        onClickListener = context as View.OnClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType != 0) VH(LayoutInflater.from(context).inflate(R.layout.dash_item, parent, false)) else VhHeader(header)

    /**
     * The extra row is the header.
     */
    override fun getItemCount(): Int = list.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VH) {
            // Subtracting one skips the header, so list index 0 is shown at position 1.
            holder.onBind(getItem(position - 1))
        }
    }

    fun getItem(pos: Int): Module {
        return list[pos]
    }

    /**
     * Every position is its own view type, so a tile holder is never reused at another position.
     * Only type 0 builds the header holder.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun updateHeader(user: User) {
        val textUserName = header.findViewById<TextView>(R.id.text_user_name)
        textUserName.text = user.tanim

        val textUserEmail = header.findViewById<TextView>(R.id.text_user_emal)
        textUserEmail.text = user.kod

        val textTarih = header.findViewById<TextView>(R.id.text_tarih)
        // Formats day, month, four-digit year and the short weekday name in the default locale.
        val sdf = SimpleDateFormat("dd.MM.yyyy EEE")
        val cal = Calendar.getInstance()
        textTarih.text = sdf.format(cal.time)

        header.findViewById<ImageView>(R.id.imageViewHeader).setOnClickListener(context as? View.OnClickListener)
        // The activity must be a MyFrgAct, which turns user.resimId into an image URL. A failed
        // load shows profile_placeholder, and the image is cropped to a circle.
        GlideApp
                .with(context)
                .load((context as MyFrgAct).getImageUrl(user.resimId))
                .circleCrop()
                .error(R.drawable.profile_placeholder)
                .into(header.findViewById<ImageView>(R.id.imageViewHeader))
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // With sw 1080 and scale 3, the height is (1080 - 180) / 2.2 = 409.09, truncated to
            // 409.
            itemView.layoutParams.height = ((screen.sw - 60 * screen.scale) / 2.2f).toInt()
            itemView.setOnClickListener(onClickListener)
        }

        fun onBind(item: Module) {
            itemView.findViewById<TextView>(R.id.textTitle).text = item.title
            itemView.findViewById<TextView>(R.id.textCount).text = item.count.toString()
            // The count is filled in but hidden, so a tile shows only its title and the icon drawn
            // above it.
            itemView.findViewById<TextView>(R.id.textCount).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.textTitle).setCompoundDrawablesWithIntrinsicBounds(0, item.resId, 0, 0)
            // The tag lets the shared click listener tell which Module was tapped.
            itemView.tag = item
        }
    }

    class VhHeader(itemView: View) : RecyclerView.ViewHolder(itemView)
}
