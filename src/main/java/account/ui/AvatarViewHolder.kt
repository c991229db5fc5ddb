/*
 * Shows the user's avatar as a circular image and reports taps on the image or its upload label to
 * an AvatarListener.
 */
package account.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.binding.AvatarUploadBinding
import com.tesla.android.vacuum.goog.R

internal class AvatarViewHolder(private val view: View, private val listener: AvatarListener) :
  BaseViewHolder(view), View.OnClickListener {
  private lateinit var avatarImage: ImageView

  init {
    val binding = AvatarUploadBinding.bind(view)
    binding.avatarImage.let {
      avatarImage = it
      it.setOnClickListener(this)
    }
    binding.uploadText.setOnClickListener(this)
  }

  fun setAvatar(bitmap: Bitmap) {
    // Wraps the bitmap so it is drawn clipped to a circle.
    RoundedBitmapDrawableFactory.create(view.resources, bitmap).let {
      it.setCircular(true)
      avatarImage.setImageDrawable(it)
    }
  }

  override fun onClick(v: View?) {
    // Both views share this handler, so the id check limits callbacks to those two.
    if (v?.id == R.id.text_avatar_upload || v?.id == R.id.image_avatar) {
      listener.onAvatarClick()
    }
  }

}
