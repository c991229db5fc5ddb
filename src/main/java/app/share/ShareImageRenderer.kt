/*
 * Composes shareable cleaning-map images on an offscreen Canvas and can store a finished bitmap in
 * the device gallery through MediaStore. The caller sets context, mapBitmap, the texts and
 * activityRef, calls pickLanteToWord when a header phrase is needed, then calls
 * renderSmallShareImage (650 px wide) or renderLargeShareImage (2400 px wide), and may pass the
 * result to saveImageToGallery. Both renderers paint a fill colour, a background bitmap and the
 * map. For ModelFamily.VACUUM they also draw a white header with logo and text, and for sweep
 * images a two-column area/time block. deviceType and isDeviceFlagOn read the controller behind
 * the weak reference and fall back to defaults once it is gone.
 */
package app.share

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import activity.BaseViewModel
import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.config.AppConfig
import app.config.LanguageManager
import app.device.DeviceController
import app.device.ModelFamily
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import java.util.Random

/** Renders shareable map images. */
abstract class ShareImageRenderer : BaseViewModel() {
    /**
     * Held weakly so the renderer does not keep the controller alive; every read goes through
     * get() and tolerates a cleared reference.
     */
    var activityRef: WeakReference<DeviceController>? = null

    /** Map bitmap drawn into the share image. */
    var mapBitmap: Bitmap? = null

    /** Context used to load resources. */
    var context: Context? = null

    /** Texts set by the caller; area and time are drawn on the sweep image. */
    var shareTitle: String? = null
    var sweepArea: String? = null
    var sweepTime: String? = null
    /**
     * Header phrase for Chinese-locale renders; only pickLanteToWord assigns it, and it stays null
     * until that call.
     */
    private var shareWord: String? = null

    /**
     * Returns a copy of origin stretched to exactly newWidth x newHeight using separate x and y
     * factors, e.g. a 120x148 logo to 60x74 gives 0.5 and 0.5. Returns null for a null origin or a
     * zero target side. The origin is recycled afterwards, so callers must not draw it again; both
     * renderers pass a logo they decode just before the call and never reuse.
     */
    private fun scaleBitmap(origin: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        if (origin == null) return null
        // A zero side would give a zero scale factor and an empty result, so the call returns null
        // instead.
        if (newHeight == 0 || newWidth == 0) return null
        var bm: Bitmap
        val h = origin.height
        val w = origin.width
        val matrix = Matrix()
        val scaleWidth = newWidth.toFloat() / w
        val scaleHeight = newHeight.toFloat() / h
        matrix.postScale(scaleWidth, scaleHeight)
        // filter=false means nearest-neighbour sampling, so scaled edges are not smoothed.
        bm = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, false)
        // Frees the source pixels at once; the guard avoids recycling a bitmap twice.
        if (!origin.isRecycled) origin.recycle()

        return bm
    }

    /**
     * Picks one of five localized phrases with equal chance, stores it in shareWord and returns
     * it. Needs context to be set, otherwise the !! reads throw. Call it before a Chinese-locale
     * VACUUM render, since those branches read shareWord with !!.
     */
    fun pickLanteToWord(): String {
        val random = Random()
        val stringlist: MutableList<String?> = ArrayList()
        stringlist.add(context!!.getResources().getString(R.string.activity_share_random_word_one))
        stringlist.add(context!!.getResources().getString(R.string.activity_share_random_word_two))
        stringlist.add(context!!.getResources().getString(R.string.activity_share_random_word_three))
        stringlist.add(context!!.getResources().getString(R.string.activity_share_random_word_four))
        stringlist.add(context!!.getResources().getString(R.string.activity_share_random_word_five))

        // nextInt(5) yields 0 to 4, so each index maps to one list entry and the else branch is
        // not reached.
        when (random.nextInt(5)) {
            0 -> shareWord =
                stringlist.get(0)

            1 -> shareWord =
                stringlist.get(1)

            2 -> shareWord =
                stringlist.get(2)

            3 -> shareWord =
                stringlist.get(3)

            4 -> shareWord =
                stringlist.get(4)

            else -> shareWord = null
        }

        // Each reachable branch stores a string from getString, which is non-null, so this !!
        // holds.
        return shareWord!!
    }

    /**
     * Reports the model family from the controller's getConfig(); when activityRef is unset or its
     * controller has been collected it falls back to ModelFamily.SDP, which skips every
     * VACUUM-only drawing step.
     */
    val deviceType: ModelFamily
        get() {
            return activityRef?.get()?.getConfig() ?: ModelFamily.SDP
        }

    /**
     * Inserts a new MediaStore image row named after the app and the current time, writes bm into
     * it as PNG and returns the row's Uri. Returns null when context is unset, when the insert
     * yields no Uri, or when any step throws. If the output stream cannot be opened, the Uri is
     * still returned with nothing written.
     */
    fun saveImageToGallery(bm: Bitmap, picName: String): Uri? {
        val context = context ?: return null
        try {
            val resolver = context.getContentResolver()
            val newContentValues = ContentValues()
            val appName: String = context.getString(R.string.app_name)
            // Calendar.MONTH is zero-based, hence the +1 below; the fields are not zero-padded, so
            // minute 7 appears as "7" in the name.
            val calendar = Calendar.getInstance()
            val fullName =
                appName + "_" + calendar[Calendar.YEAR] + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH] + "_" + calendar[Calendar.HOUR_OF_DAY] + ":" + calendar[Calendar.MINUTE] + ":13.png"
            newContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fullName)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newContentValues)
                ?: return null

            resolver.openOutputStream(uri)?.use {
                // PNG is lossless, so the quality value 100 does not change the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
                it.close()
            }
            return uri
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * True only when the controller, its device and the isTrial flag are all present and isTrial
     * is true; any missing link reads as false.
     */
    val isDeviceFlagOn: Boolean
        get() = activityRef?.get()?.getDevice()?.isTrial == true

    /**
     * Builds a 650 px wide share image. Non-VACUUM families get an 800 px canvas with only the
     * background and the map. VACUUM adds a 140 px white header and, for sweep images, the
     * area/time block below the map around y 940.
     */
    fun renderSmallShareImage(isSweep: Boolean): Bitmap {
        // 800 is the map-only height; the VACUUM branch below replaces it.
        var height = 800;
        if (deviceType == ModelFamily.VACUUM) {
            height = if (isSweep) {
                1129 // 940 + 89 + 100
            } else {
                940 // 800 + 89 + 51
            }
        }
        // ARGB_8888 uses 4 bytes per pixel, so even 650 x 1129 stays under 3 MB.
        val destBitmap = Bitmap.createBitmap(650, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(destBitmap)
        val canvasPaint = Paint()
        // Fills the whole canvas with the f4f9fd colour first so areas no bitmap covers are not
        // transparent.
        canvasPaint.color = Color.argb(0xff, 0xf4, 0xf9, 0xfd)
        canvasPaint.isAntiAlias = true
        canvasPaint.isFilterBitmap = false
        canvas.drawRect(
            Rect(0, 0, 650, height),
            canvasPaint
        )

        //draw background
        val bmpBg = BitmapFactory.decodeResource(
            context!!.getResources(),
            R.mipmap.map_background
        )
        // VACUUM images shift the background and map down by the 140 px header height. With offset
        // 140 the background spans y 140 to 1030 and the map y 140 to 890; without a header both
        // start at 0.
        val offset = if (deviceType == ModelFamily.VACUUM) 140 else 0
        canvas.drawBitmap(
            bmpBg,
            Rect(0, 0, bmpBg.width, bmpBg.height),
            Rect(0, 0 + offset, 650, 800 + offset + 90),
            canvasPaint
        )

        // Without a map only the background shows; the map is stretched to 650x750 regardless of
        // its aspect ratio.
        if (mapBitmap != null) {
            canvas.drawBitmap(
                mapBitmap!!,
                Rect(0, 0, mapBitmap!!.width, mapBitmap!!.height),
                Rect(0, 0 + offset, 650, 0 + offset + 750),
                canvasPaint
            )
        }


        // Common Paints
        val paintTextWordNight: Paint
        val palintTextWord: Paint
        val paintTextClassCoEnd: Paint

        // Fixed Paints
        val paintTextAppName: Paint
        val paintTextWordFrom: Paint


        // Every text paint here is canvasPaint itself, so each color or textSize assignment also
        // changes all later draws with it. The logo is drawn with this paint too, but only its
        // alpha matters for bitmaps and every colour set here is opaque.
        if (deviceType == ModelFamily.VACUUM) {
            // Header texts and labels are all drawn with the canvas paint
            paintTextWordNight = canvasPaint
            paintTextWordNight.color = Color.argb(0xff, 0x29, 0x29, 0x29)
            // This 28 px dark setting is what the shareWord line in the Chinese branch is drawn
            // with.
            paintTextWordNight.textSize = 28f
            palintTextWord = canvasPaint
            paintTextWordFrom = canvasPaint
            paintTextClassCoEnd = canvasPaint
            val paintHeaderBg = Paint()
            paintHeaderBg.color = Color.WHITE
            paintHeaderBg.isAntiAlias = true
            paintHeaderBg.isFilterBitmap = false


            // Draw header.
            val appTitle = context!!.getString(R.string.activity_share_text_share_from)
            // Only the locale of the app's chosen language is used, to choose between the two-line
            // and the one-line header.
            val appName = LanguageManager.getInstance(context!!).language.locale
            paintTextAppName = canvasPaint
            // White header band across the top 140 px, matching the offset used above.
            canvas.drawRect(Rect(0, 0, 650, 140), paintHeaderBg)

            val appLogo =
                BitmapFactory.decodeResource(
                    context!!.getResources(),
                    R.mipmap.share_map_app_logo
                )
            // The logo is stretched to 60x74 and then drawn into a 60x60 box at (30,40), so the
            // destination rect sets its final size.
            val appLogoSmall = scaleBitmap(appLogo, 60, 74)
            if (appLogoSmall != null) {
                canvas.drawBitmap(
                    appLogoSmall,
                    Rect(0, 0, appLogoSmall.width, appLogoSmall.height),
                    Rect(30, 40, 90, 100),
                    paintTextAppName
                )
            }
            // Compared with equals, so a locale carrying a country, such as zh_CN, does not match
            // and takes the one-line branch.
            if (appName == Locale.CHINESE) {
                var bound: Rect
                // Draw shareWord
                bound = Rect()
                // shareWord is only set by pickLanteToWord. That call must happen before a
                // Chinese-locale render, or shareWord!! throws.
                palintTextWord.getTextBounds(shareWord, 0, shareWord!!.length, bound)
                // Height of the phrase at 28 px, measured before the paint shrinks to 22 px; it
                // places the second line below the first.
                var textHeight = bound.height()
                // Baseline 33 - bound.top puts the phrase's top edge at y 33; the text starts at x
                // 115, 25 px right of the logo's right edge at 90.
                canvas.drawText(
                    shareWord!!,
                    (30 + 60).toFloat() + 25,
                    (33 - bound.top).toFloat(),
                    palintTextWord
                )
                // app name
                paintTextWordFrom.color = Color.argb(0xff, 0x79, 0x79, 0x79)
                paintTextWordFrom.textSize = 22f
                val boundName = Rect()
                paintTextWordFrom.getTextBounds(appTitle, 0, appTitle.length, boundName)
                // The second line's top sits 14 px under the first line: for a first-line height
                // of 30 and boundName.top of -17 the baseline is 33 + 17 + 30 + 14 = 94.
                canvas.drawText(
                    appTitle,
                    (30 + 60).toFloat() + 25,
                    (33 - boundName.top + textHeight + 14).toFloat(),
                    paintTextWordFrom
                )
            } else {
                paintTextWordFrom.color = Color.argb(0xff, 0x79, 0x79, 0x79)
                paintTextWordFrom.textSize = 22f
                val boundName = Rect()
                paintTextWordFrom.getTextBounds(appTitle, 0, appTitle.length, boundName)
                // Centres the title vertically in the 140 px header: for bounds top -17 and bottom
                // 5 the height is 22, (140 - 22) / 2 = 59, and the baseline is 59 + 17 = 76.
                canvas.drawText(
                    appTitle,
                    (30 + 60).toFloat() + 25,
                    ((140 - boundName.bottom + boundName.top) / 2 - boundName.top).toFloat(),
                    paintTextWordFrom
                )
            }

            // The area/time block splits the 650 px width into two 325 px columns: area with its
            // unit on the left, minutes on the right, a label under each.
            if (isSweep) {
                // Sets the shared paint used to measure the unit and to draw both labels.
                paintTextClassCoEnd.color = Color.argb(0xff, 0x41, 0x41, 0x41)
                paintTextClassCoEnd.textSize = 24f

                val paintValueNum = Paint()
                paintValueNum.isAntiAlias = true
                paintValueNum.color = Color.argb(0xff, 0x32, 0xd0, 0xb4)
                paintValueNum.textSize = 60f

                val paintValueH = Paint()
                paintValueH.isAntiAlias = true
                paintValueH.color = Color.argb(0xff, 0x41, 0x41, 0x41)
                paintValueH.textSize = 20f


                var boundArea = Rect()
                // sweepArea and sweepTime must be set for sweep renders; the !! reads throw
                // otherwise.
                paintValueNum.getTextBounds(sweepArea, 0, sweepArea!!.length, boundArea)

                val areaUnitConfig =
                    AppConfigUtil.AreaUnitConfigHolder.getInstance().areaUnit
                // The when is used as a value with no else, so UNIT_METER and UNIT_FEET are the
                // only AreaUnit cases it handles.
                val unitText = when (areaUnitConfig) {
                    AreaUnit.UNIT_METER ->
                        context!!.getString(R.string.activity_share_area_meter)

                    AreaUnit.UNIT_FEET ->
                        context!!.getString(R.string.activity_share_area_ft)
                }

                var boundUnit = Rect()
                paintTextClassCoEnd.getTextBounds(unitText, 0, unitText.length, boundUnit)

                // Centres the number plus unit in the left column: with area width 100 and unit
                // width 30, x = (325 - 130) / 2 = 97.5, and for a number 44 px tall the baseline
                // is 940 - 22 + 75 = 993.
                canvas.drawText(
                    sweepArea!!,
                    (325 - boundArea.width() - boundUnit.width()) / 2f,
                    940 - (boundArea.bottom - boundArea.top) / 2 + 75f,
                    paintValueNum
                )
                // The unit follows 6 px after the number; integer division gives 97 + 100 + 6 =
                // 203 in the same example.
                canvas.drawText(
                    unitText,
                    ((325 - boundArea.width() - boundUnit.width()) / 2 + boundArea.width() + 6).toFloat(),
                    940 - (boundArea.bottom - boundArea.top) / 2 + 75f,
                    paintValueH
                )
                // Uses the same baseline as the area row, taken from the area's bounds, so both
                // numbers line up.
                var boundTime = Rect()
                paintValueNum.getTextBounds(sweepTime, 0, sweepTime!!.length, boundTime)

                var boundMin = Rect()
                // Measures the literal unit "min", which is drawn without localization.
                paintTextClassCoEnd.getTextBounds("min", 0, 3, boundMin)

                // Offset by 325 so the minutes are centred in the right column by the same rule as
                // the area.
                canvas.drawText(
                    sweepTime!!,
                    325 + (325 - boundTime.width() - boundMin.width()) / 2f,
                    940 - (boundArea.bottom - boundArea.top) / 2 + 75f,
                    paintValueNum
                )
                canvas.drawText(
                    "min",
                    (325 + (325 - boundTime.width() - boundMin.width()) / 2 + boundTime.width() + 6).toFloat(),
                    940 - (boundArea.bottom - boundArea.top) / 2 + 75f,
                    paintValueH
                )

                val sweepAreaText =
                    context!!.getResources().getString(R.string.activity_device_text_sweep_area)
                val boundSweepArea = Rect()
                paintTextClassCoEnd.getTextBounds(
                    sweepAreaText,
                    0,
                    sweepAreaText.length,
                    boundSweepArea
                )
                // Labels sit 55 px plus half the time number's height below y 940, each centred in
                // its column by its own width.
                canvas.drawText(
                    sweepAreaText,
                    (325 - boundSweepArea.width()) / 2f,
                    940 + 55 + ((boundTime.bottom - boundTime.top) / 2).toFloat(),
                    paintTextClassCoEnd
                )

                val sweepTimeText =
                    context!!.getResources().getString(R.string.activity_device_text_sweep_time)
                val boundSweepTime = Rect()
                paintTextClassCoEnd.getTextBounds(
                    sweepTimeText,
                    0,
                    sweepTimeText.length,
                    boundSweepTime
                )
                canvas.drawText(
                    sweepTimeText,
                    325 + (325 - boundSweepTime.width()) / 2f,
                    940 + 55 + ((boundTime.bottom - boundTime.top) / 2).toFloat(),
                    paintTextClassCoEnd
                )
            }
        }
        return destBitmap
    }

    /**
     * Builds a 2400 px wide share image on the same pattern as renderSmallShareImage, with a 560
     * px header, a 3200 px map area, a two-column 1200 px area/time block from y 3760 and, for
     * some app flavors, a QR band from y 4240 to 4880. A null qrCode skips the QR band.
     */
    fun renderLargeShareImage(isSweep: Boolean, qrCode: Bitmap?): Bitmap {
        // Fixed Image Metrics
        val headHeight = 560
        // Icon box width is 296 for the listed flavors and 216 otherwise; the logo is always
        // scaled to height 296.
        val appIconSize =
            if (AppConfig.instance().isTesla || AppConfig.instance().isBanggood
                || AppConfig.instance().isOpove || AppConfig.instance().isTocmoc
            ) 296 else 216
        val appLogoHeight = 296
        val classifyWidth = 1200
        val classifyHeight = 260
        val classifyTop = 3760
        val backgroundOffset = headHeight
        val classifyNumMarginTop = 300

        // Fixed Paints
        val paintTextAppName: Paint
        val paintTextWordFrom: Paint


        val deviceMarginTop: Int
        val mapAreaHeight = 3200
        // Total canvas height. VACUUM sweep images reach 4880 for the Lambot and Jdlam flavors,
        // room for the QR band, and 4240 for the others. Non-sweep VACUUM images stop at 3760,
        // where the area/time block would begin. Other families use 3200, the bare map height.
        deviceMarginTop = if (deviceType == ModelFamily.VACUUM) {
            if (AppConfig.instance().isLambot || AppConfig.instance().isJdlam) {
                (if (isSweep) 4880 else 3760)
            } else {
                    (if (isSweep) 4240 else 3760)
            }
        } else {
            3200
        }

        // At 4 bytes per pixel, the 2400 x 4880 variant needs about 47 million bytes.
        val destBitmap = Bitmap.createBitmap(2400, deviceMarginTop, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(destBitmap)
        val canvasPaint = Paint()
        canvasPaint.color = Color.argb(0xff, 0xf4, 0xf9, 0xfd)
        canvasPaint.isAntiAlias = true
        canvasPaint.isFilterBitmap = false
        canvas.drawRect(
            Rect(0, 0, 2400, deviceMarginTop),
            canvasPaint
        )

        //draw background
        val bmpBg =
            BitmapFactory.decodeResource(context!!.getResources(), R.mipmap.map_background)
        // As in the small image, VACUUM content starts below the 560 px header, so the background
        // covers y 560 to 4240 and the map y 560 to 3760.
        val offSet =
            if (deviceType == ModelFamily.VACUUM) backgroundOffset else 0
        canvas.drawBitmap(
            bmpBg,
            Rect(0, 0, bmpBg.width, bmpBg.height),
            Rect(0, 0 + offSet, 2400, mapAreaHeight + offSet + 480),
            canvasPaint
        )

        if (mapBitmap != null) {
            canvas.drawBitmap(
                mapBitmap!!,
                Rect(0, 0, mapBitmap!!.width, mapBitmap!!.height),
                Rect(0, 0 + offSet, 2400, 0 + offSet + mapAreaHeight),
                canvasPaint
            )
        }

        // As in the small renderer, all text paints alias canvasPaint, so the 104 px dark setting
        // applies to the shareWord line and each later assignment carries forward.
        if (deviceType == ModelFamily.VACUUM) {
            // Common Paints; header texts and labels are all drawn with the canvas paint
            val paintTextWordNight: Paint = canvasPaint
            paintTextWordNight.color = Color.argb(0xff, 0x29, 0x29, 0x29)
            paintTextWordNight.textSize = 104f
            val palintTextWord: Paint = canvasPaint
            paintTextWordFrom = canvasPaint
            val paintTextClassCoEnd: Paint = canvasPaint
            val paintHeaderBg = Paint()
            paintHeaderBg.color = Color.WHITE
            paintHeaderBg.isAntiAlias = true
            paintHeaderBg.isFilterBitmap = false
            // Draw header.
            val appTitle = context!!.getString(R.string.activity_share_text_share_from)
            val appName = LanguageManager.getInstance(context!!).language.locale
            paintTextAppName = canvasPaint
            canvas.drawRect(Rect(0, 0, 2400, headHeight), paintHeaderBg)
            // Decoded from the application's resources rather than context; scaleBitmap recycles
            // this decode.
            val appLogo = BitmapFactory.decodeResource(
                BaseApplication.getInstance().getResources(),
                R.mipmap.share_map_app_logo
            )
            val appLogoBig = scaleBitmap(appLogo, appIconSize, appLogoHeight)
            // Margins come from the icon size: 296 gives left 148 and top (560 - 296) / 2 = 132;
            // 216 gives left 108 and top 172, centring the icon vertically in the header.
            val appIconMarginLeft: Int = appIconSize / 2
            val appIconMarginTop = (headHeight - appIconSize) / 2
            if (appLogoBig != null) {
                // lambot uses a fixed icon position
                if (AppConfig.instance().isLambot) {
                    // The fixed box y 132 to 428 is 296 tall, the same as the centred box when the
                    // icon size is 296.
                    canvas.drawBitmap(
                        appLogoBig,
                        Rect(0, 0, appLogoBig.width, appLogoBig.height),
                        Rect(
                            appIconMarginLeft,
                            132,
                            appIconMarginLeft + appIconSize,
                            428
                        ),
                        paintTextAppName
                    )
                } else {
                    canvas.drawBitmap(
                        appLogoBig,
                        Rect(0, 0, appLogoBig.width, appLogoBig.height),
                        Rect(
                            appIconMarginLeft,
                            appIconMarginTop,
                            appIconMarginLeft + appIconSize,
                            appIconMarginTop + appIconSize
                        ),
                        paintTextAppName
                    )
                }
            }
            // The two-line header is skipped for the Opove flavor even in a Chinese locale.
            if (appName == Locale.CHINESE && !AppConfig.instance().isOpove) {
                var bound: Rect
                // Draw shareWord
                bound = Rect()
                // shareWord is only set by pickLanteToWord. That call must happen before
                // rendering in this branch, or shareWord!! throws.
                palintTextWord.getTextBounds(shareWord, 0, shareWord!!.length, bound)
                var textHeight = bound.height()
                // The phrase starts 25 px right of the icon, with its top edge at y 132 + 35 =
                // 167.
                canvas.drawText(
                    shareWord!!,
                    (appIconMarginLeft + appIconSize).toFloat() + 25,
                    (132 - bound.top + 35).toFloat(),
                    palintTextWord
                )
                paintTextWordFrom.color = Color.argb(0xff, 0x79, 0x79, 0x79)
                paintTextWordFrom.textSize = 88f
                // app name
                val boundName = Rect()
                paintTextWordFrom.getTextBounds(appTitle, 0, appTitle.length, boundName)
                // The title's top sits 30 px below the phrase: for a phrase height of 110 and
                // boundName.top of -66 the baseline is 167 + 66 + 110 + 30 = 373.
                canvas.drawText(
                    appTitle,
                    (appIconMarginLeft + appIconSize).toFloat() + 25,
                    (167 - boundName.top + textHeight + 30).toFloat(),
                    paintTextWordFrom
                )
            } else {
                paintTextWordFrom.color = Color.argb(0xff, 0x79, 0x79, 0x79)
                paintTextWordFrom.textSize = 88f
                // app name
                val boundName = Rect()
                paintTextWordFrom.getTextBounds(appTitle, 0, appTitle.length, boundName)
                // Centres the title in the 560 px header by the same rule as the small image's
                // one-line header.
                canvas.drawText(
                    appTitle,
                    (appIconMarginLeft + appIconSize).toFloat() + 25,
                    ((headHeight - boundName.bottom + boundName.top) / 2 - boundName.top).toFloat(),
                    paintTextWordFrom
                )
            }

            // Draw qrcode
            if (qrCode != null && (AppConfig.instance().isLambot || AppConfig.instance().isJdlam || AppConfig.instance().isRobohome)) {
                // draw the qr code and its sentences at the bottom of the pic
                canvas.drawRect(Rect(0, 4240, 2400, 4880), paintHeaderBg)
                // Aligns the QR code's left edge with the icon; the code is stretched into a 480
                // px square at y 4320 to 4800, inside the white band from 4240 to 4880.
                val appIconMarginLeftQr: Int = appIconSize / 2 // use the same as the icon
                canvas.drawBitmap(
                    qrCode,
                    Rect(0, 0, qrCode.width, qrCode.height),
                    Rect(appIconMarginLeftQr, 4320, appIconMarginLeftQr + 480, 4800),
                    paintTextAppName
                )

                val paintTextQr = Paint()
                paintTextQr.isAntiAlias = true
                paintTextQr.color = Color.argb(0xff, 0x41, 0x41, 0x41)
                if (appName == Locale.CHINESE) {
                    paintTextQr.textSize = 104f
                } else {
                    paintTextQr.textSize = 104f
                }

                // The first sentence's string depends on the Jdlam flavor; the second is shared.
                val qrSentencesOne =
                    context!!.getResources()
                        .getString(if (AppConfig.instance().isJdlam) R.string.activity_share_jxlambot_download_app else R.string.activity_share_lambot_download_app)
                val qrSentencesTwo =
                    context!!.getResources()
                        .getString(R.string.activity_share_download_app_desc)
                // These bounds come from paintTextWordFrom, the shared canvasPaint at 88 px, and
                // only their heights are used below for vertical placement.
                val boundqrSentencesOne = Rect()
                paintTextWordFrom.getTextBounds(
                    qrSentencesOne,
                    0,
                    qrSentencesOne.length,
                    boundqrSentencesOne
                )
                val boundqrSentencesTwo = Rect()
                paintTextWordFrom.getTextBounds(
                    qrSentencesTwo,
                    0,
                    qrSentencesTwo.length,
                    boundqrSentencesTwo
                )

                // The two lines straddle y 4560, the band's vertical middle: the first baseline
                // sits half a line height above it plus 35, the second half a line height below it
                // plus 69. Both start 25 px right of the QR code.
                val sentenceTop = 4560
                canvas.drawText(
                    qrSentencesOne,
                    (appIconMarginLeftQr + 480).toFloat() + 25,
                    sentenceTop - (boundqrSentencesOne.bottom - boundqrSentencesOne.top) / 2 + 35f,
                    paintTextQr
                )
                canvas.drawText(
                    qrSentencesTwo,
                    (appIconMarginLeftQr + 480).toFloat() + 25,
                    sentenceTop + (boundqrSentencesTwo.bottom - boundqrSentencesTwo.top) / 2 + 69f,
                    paintTextQr
                )
            }

            // Same two-column block as the small image, scaled up: each column is classifyWidth
            // (1200 px) wide, with numbers at 260 px, units at 120 px and labels at 88 px.
            if (isSweep) {
                paintTextClassCoEnd.color = Color.argb(0xff, 0x41, 0x41, 0x41)
                paintTextClassCoEnd.textSize = 88f
                val paintValueNum = Paint()
                paintValueNum.isAntiAlias = true
                paintValueNum.color = Color.argb(0xff, 0x32, 0xd0, 0xb4)
                paintValueNum.textSize = 260f

                val paintValueH = Paint()
                paintValueH.isAntiAlias = true
                paintValueH.color = Color.argb(0xff, 0x41, 0x41, 0x41)
                paintValueH.textSize = 120f
                var boundArea = Rect()
                paintValueNum.getTextBounds(sweepArea, 0, sweepArea!!.length, boundArea)
                val areaUnitConfig =
                    AppConfigUtil.AreaUnitConfigHolder.getInstance().areaUnit
                val unitText = when (areaUnitConfig) {
                    AreaUnit.UNIT_METER ->
                        context!!.getString(R.string.activity_share_area_meter)

                    AreaUnit.UNIT_FEET ->
                        context!!.getString(R.string.activity_share_area_ft)
                }
                var boundUnit = Rect()
                paintTextClassCoEnd.getTextBounds(unitText, 0, unitText.length, boundUnit)

                // The numbers' baseline is classifyTop minus half the area height plus 300; a 190
                // px tall number gives 3760 - 95 + 300 = 3965.
                canvas.drawText(
                    sweepArea!!,
                    (classifyWidth - boundArea.width() - boundUnit.width()) / 2f,
                    classifyTop - (boundArea.bottom - boundArea.top) / 2 + classifyNumMarginTop.toFloat(),
                    paintValueNum
                )
                // The gap after the number is 12 px here, against 6 px in the small image.
                canvas.drawText(
                    unitText,
                    ((classifyWidth - boundArea.width() - boundUnit.width()) / 2 + boundArea.width() + 12).toFloat(),
                    classifyTop - (boundArea.bottom - boundArea.top) / 2 + classifyNumMarginTop.toFloat(),
                    paintValueH
                )
                var boundTime = Rect()
                paintValueNum.getTextBounds(sweepTime, 0, sweepTime!!.length, boundTime)
                var boundMin = Rect()
                paintTextClassCoEnd.getTextBounds("min", 0, 3, boundMin)
                // The right column starts at x 1200, so the minutes are centred between 1200 and
                // 2400.
                canvas.drawText(
                    sweepTime!!,
                    classifyWidth + (classifyWidth - boundTime.width() - boundMin.width()) / 2f,
                    classifyTop - (boundArea.bottom - boundArea.top) / 2 + classifyNumMarginTop.toFloat(),
                    paintValueNum
                )
                canvas.drawText(
                    "min",
                    ((classifyWidth + ((classifyWidth - boundTime.width() - boundMin.width()) / 2) + boundTime.width()) + 12).toFloat(),
                    classifyTop - (boundArea.bottom - boundArea.top) / 2 + classifyNumMarginTop.toFloat(),
                    paintValueH
                )

                val sweepAreaText =
                    context!!.getResources().getString(R.string.activity_device_text_sweep_area)
                val boundSweepArea: Rect = Rect()
                paintTextClassCoEnd.getTextBounds(
                    sweepAreaText,
                    0,
                    sweepAreaText.length,
                    boundSweepArea
                )
                // Labels sit at classifyTop plus half the time number's height plus
                // classifyHeight, e.g. 3760 + 95 + 260 = 4115, inside the 4240 height used for
                // sweep images without the QR band.
                canvas.drawText(
                    sweepAreaText,
                    (classifyWidth - boundSweepArea.width()) / 2f,
                    classifyTop + (boundTime.bottom - boundTime.top) / 2 + classifyHeight.toFloat(),
                    paintTextClassCoEnd
                )
                val sweepTimeText =
                    context!!.getResources().getString(R.string.activity_device_text_sweep_time)
                val boundSweepTime: Rect = Rect()
                paintTextClassCoEnd.getTextBounds(
                    sweepTimeText,
                    0,
                    sweepTimeText.length,
                    boundSweepTime
                )
                canvas.drawText(
                    sweepTimeText,
                    classifyWidth + (classifyWidth - boundSweepTime.width()) / 2f,
                    classifyTop + (boundTime.bottom - boundTime.top) / 2 + classifyHeight.toFloat(),
                    paintTextClassCoEnd
                )
            }
        }
        return destBitmap
    }
}
