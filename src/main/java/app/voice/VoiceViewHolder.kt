/*
 * Holds the name, use button and in-use views of one voice row, found once; !! throws if the
 * layout lacks any id.
 */
package app.voice

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tesla.android.vacuum.goog.R

internal class VoiceViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
    val nameText: TextView = view.findViewById(R.id.text_voice_name)!!
    val useButton: Button = view.findViewById(R.id.button_use)!!
    val inUseText: TextView = view.findViewById(R.id.text_in_use)!!
}
