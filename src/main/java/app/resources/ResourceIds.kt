package app.resources

import com.tesla.android.vacuum.goog.R

/**
 * The attribute sets (R.styleable) of the app's own views, under the names the views read them
 * by. Each view reads its attributes by position in its set, which is the order of attrs.xml.
 */
object ResourceIds {
    val centerToolbar: IntArray = R.styleable.CenterToolbar
    val GenericCell: IntArray = R.styleable.GenericCell
    val cleanButtonAttrs: IntArray = R.styleable.VacuumOperationCleanButton
    val attrIdSet: IntArray = R.styleable.VacuumOperationImageButton
}
