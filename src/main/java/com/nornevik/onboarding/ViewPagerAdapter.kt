/*
 * Turns three parallel lists into ViewPager2 pages: each page inflates onboarding_item and fills
 * its header, content and image from the same index. The page count follows only the header list,
 * so the content and image lists must be at least as long.
 */
package com.nornevik.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornevik.R

class ViewPagerAdapter(
    private var header : List<String>,
    private var content : List<String>,
    private var image :  List<Int?>
    ) : RecyclerView.Adapter<ViewPagerAdapter.Pager2ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Pager2ViewHolder {
        val view = (LayoutInflater.from(parent.context)).inflate(R.layout.onboarding_item, parent, false)
        return Pager2ViewHolder(view)
    }

    /**
     * Reads the same position from all three lists, so a shorter content or image list throws
     * IndexOutOfBoundsException here.
     */
    override fun onBindViewHolder(holder: Pager2ViewHolder, position: Int) {
        holder.header.text = header[position]
        holder.content.text = content[position]
        // A null id clears the image, so a recycled holder does not keep the one it last showed.
        holder.image.setImageResource(image[position] ?: 0)
    }

    override fun getItemCount(): Int {
        return header.size
    }

    /**
     * Finds the three views once, when the holder is created, so that binding only has to set
     * their values.
     */
    inner class Pager2ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: TextView = itemView.findViewById(R.id.header)
        val content: TextView = itemView.findViewById(R.id.content)
        val image: ImageView = itemView.findViewById(R.id.image)
    }
}
