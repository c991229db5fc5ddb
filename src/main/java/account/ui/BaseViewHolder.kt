/*
 * Common holder type so the account adapter can host mixed row kinds.
 */
package account.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
