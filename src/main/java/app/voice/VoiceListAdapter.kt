/*
 * Shows a list of voices as rows, each with a localized name and either a use button or an in-use
 * label. Callers fill it through setVoices and mark the current voice with setSelectedVoiceId, and
 * binding reads both. A tap on a row's use button reports that row's voice id to the callback.
 */
package app.voice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguageManager
import com.dorrinia.android.common_models.moshi.VoiceMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * The callback is held weakly, so a tap after its owner has been collected does nothing.
 */
internal class VoiceListAdapter(private val clickListener: WeakReference<VoiceSelectionCallback>) :
        RecyclerView.Adapter<VoiceViewHolder>() {

    /**
     * The adapter owns this copy of the rows, and setVoices replaces its contents instead of
     * keeping the caller's list.
     */
    private val voices = ArrayList<VoiceMoshi>()
    /**
     * Each row's voiceId is compared with this when it is bound. A change reaches only rows bound
     * afterwards, because no notify call follows it.
     */
    private var selectedVoiceId: String? = null

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        // A position past the end of the list leaves the holder showing its previous content.
        if (position >= voices.size) return
        val voiceInfo = voices[position]
        val language = LanguageManager.getInstance(BaseApplication.instance).language
        // Localized voice name, falling back to English and then to the raw name.
        val name: String? = when (language) {
            LanguageManager.Language.CHINESE -> voiceInfo.properties?.chineseVoiceName
            LanguageManager.Language.CZECH -> voiceInfo.properties?.czechVoiceName
            LanguageManager.Language.ENGLISH -> voiceInfo.properties?.englishVoiceName
            LanguageManager.Language.FRENCH -> voiceInfo.properties?.frenchVoiceName
            LanguageManager.Language.GERMAN -> voiceInfo.properties?.germanVoiceName
            LanguageManager.Language.ITALIAN -> voiceInfo.properties?.italianVoiceName
            LanguageManager.Language.JAPANESE -> voiceInfo.properties?.japaneseVoiceName
            LanguageManager.Language.KOREAN -> voiceInfo.properties?.koreanVoiceName
            LanguageManager.Language.POLISH -> voiceInfo.properties?.polishVoiceName
            LanguageManager.Language.SPANISH -> voiceInfo.properties?.spanishVoiceName
            LanguageManager.Language.GREEK -> voiceInfo.properties?.greekVoiceName
            LanguageManager.Language.CROATIAN -> voiceInfo.properties?.croatianVoiceName
            LanguageManager.Language.HUNGARIAN -> voiceInfo.properties?.hungarianVoiceName
            LanguageManager.Language.ROMANIAN -> voiceInfo.properties?.romanianVoiceName
            LanguageManager.Language.SLOVAK -> voiceInfo.properties?.slovakVoiceName
            LanguageManager.Language.SLOVENIAN -> voiceInfo.properties?.slovenianVoiceName
            LanguageManager.Language.THAI -> voiceInfo.properties?.thaiVoiceName
        } ?: voiceInfo.properties?.englishVoiceName ?: voiceInfo.voiceName
        // If the localized name, the English name and voiceName are all null, toString() shows the
        // text "null".
        holder.nameText.text = name.toString()
        val selected = selectedVoiceId == voiceInfo.voiceId
        // INVISIBLE, not GONE, keeps the button's space, so a row's layout does not shift when it
        // becomes selected.
        holder.useButton.visibility = if (selected) View.INVISIBLE else View.VISIBLE
        holder.inUseText.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val view =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_device_voice, parent, false) as ViewGroup
        val holder = VoiceViewHolder(view)
        // The listener is attached once per holder. The position is read at tap time because
        // holders are rebound to other rows.
        holder.useButton.setOnClickListener {
            val position = holder.adapterPosition
            // NO_POSITION appears while a row is being removed or a data change has not been laid
            // out yet, and the tap is then dropped.
            if (position == RecyclerView.NO_POSITION || position >= voices.size) return@setOnClickListener
            val selectedVoice = voices[position]
            clickListener.get()?.onVoiceSelected(selectedVoice.voiceId)
        }
        return holder
    }

    /**
     * Copies the given list and rebinds every row.
     */
    fun setVoices(voices: List<VoiceMoshi>) {
        this.voices.clear()
        this.voices.addAll(voices)
        notifyDataSetChanged()
    }

    fun setSelectedVoiceId(voiceId: String?) {
        selectedVoiceId = voiceId
    }

    override fun getItemCount(): Int {
        return voices.size
    }
}
