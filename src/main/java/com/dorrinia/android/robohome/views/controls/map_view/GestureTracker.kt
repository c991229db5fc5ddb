/*
 * Turns a stream of raw touch events into drag, pinch-scale, rotate and tap callbacks on a
 * listener held through a weak reference. For each event, onTouchEvent first lets resolveMode move
 * the current points into the last points, read the new pointer positions and classify the
 * gesture. It then dispatches on the event's action using those point pairs. Mode, pointer count
 * and points persist between events, so the tracker must see every event of a gesture in order; up
 * and cancel clear them through reset.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.os.SystemClock
import android.view.MotionEvent
import app.map.MapPoint
import java.lang.ref.WeakReference

public class GestureTracker(gestureListener: WeakReference<GestureListener>) {
    private var listenerRef: WeakReference<GestureListener> = gestureListener
    /**
     * Pointer count of the previous event. Comparing it with the new count separates a first touch
     * or an added finger from a gesture that continues.
     */
    private var pointerCount: Int = 0
    private var eventTime: Long = 0
    private var downTime: Long = 0
    private var primaryPointerIndex: Int = 0
    private var secondaryPointerIndex: Int = 0
    /**
     * Set when a second finger goes down and cleared on down, up or cancel; while set, no tap can
     * be reported.
     */
    private var multiTouchActive: Boolean = false
    private var primaryPoint: MapPoint = MapPoint(0f, 0f)
    private var lastPrimaryPoint: MapPoint = MapPoint(0f, 0f)
    private var secondaryPoint: MapPoint = MapPoint(0f, 0f)
    private var lastSecondaryPoint: MapPoint = MapPoint(0f, 0f)
    private var downPoint: MapPoint = MapPoint(0f, 0f)
    private var mode: TouchMode = TouchMode.MODE_NONE

    /**
     * Unit vector pointing from b to a, or the zero vector when the points coincide, which avoids
     * dividing by zero.
     */
    private fun computeDirection(a: MapPoint, b: MapPoint): MapPoint {
        val distance = distance(a, b)
        if (distance == 0f) {
            return MapPoint()
        }
        return MapPoint((a.x - b.x) / distance, (a.y - b.y) / distance)
    }

    private fun reset() {
        mode = TouchMode.MODE_NONE
        primaryPoint.x = 0f
        primaryPoint.y = 0f
        lastPrimaryPoint.x = 0f
        lastPrimaryPoint.y = 0f
        secondaryPoint.x = 0f
        secondaryPoint.y = 0f
        lastSecondaryPoint.x = 0f
        lastSecondaryPoint.y = 0f
        primaryPointerIndex = 0
        secondaryPointerIndex = 0
        pointerCount = 0
        eventTime = 0
        downTime = 0
    }

    private fun resolveMode(motionEvent: MotionEvent): TouchMode {
        var touchMode: TouchMode
        val oldPointerCount = pointerCount
        pointerCount = motionEvent.pointerCount
        eventTime = SystemClock.uptimeMillis()

        val currentPointerCount = pointerCount
        if (currentPointerCount == 0) {
            return TouchMode.MODE_NONE
        }

        try {
            if (currentPointerCount == 1) {
                if (oldPointerCount == 0) {
                    primaryPointerIndex = motionEvent.findPointerIndex(motionEvent.getPointerId(0))
                    downTime = eventTime
                }

                lastPrimaryPoint.x = primaryPoint.x
                lastPrimaryPoint.y = primaryPoint.y
                primaryPoint.x = motionEvent.getX(primaryPointerIndex)
                primaryPoint.y = motionEvent.getY(primaryPointerIndex)

                // On the first touch, the last and down points are synced to the current one. This
                // makes the first drag delta zero and measures the tap distance from here.
                if (oldPointerCount == 0) {
                    lastPrimaryPoint.x = primaryPoint.x
                    lastPrimaryPoint.y = primaryPoint.y
                    downPoint.x = primaryPoint.x
                    downPoint.y = primaryPoint.y
                }

                touchMode = mode
                // Once a drag starts, it stays a drag while one finger is down, even if the finger
                // returns near the down point.
                if (touchMode == TouchMode.MODE_MOVE) {
                    return TouchMode.MODE_MOVE
                }

                // Example: after a down at (100,100), a move to (106,108) is exactly 10px away and
                // still counts as a tap within 500 ms. A move to (108,108), about 11.3px, becomes
                // a drag; until then, move events report no drag.
                val distance = distance(primaryPoint, downPoint)
                // A tap needs one pointer, at most 10px of movement since the first touch, no
                // second finger since the down, and at most 500 ms since the first touch.
                if (oldPointerCount == 1 && Math.abs(distance) <= 10.0f && !multiTouchActive) {
                    return if (eventTime - downTime <= 500) {
                        TouchMode.MODE_TAP
                    } else {
                        TouchMode.MODE_NONE
                    }
                } else if (oldPointerCount == 1) {
                    return TouchMode.MODE_MOVE
                } else {
                    // On the first event back from two pointers to one, no callback fires; the
                    // next one-pointer event can drag.
                    return TouchMode.MODE_NONE
                }
            } else if (currentPointerCount != 2) {
                // Three or more pointers produce no gesture.
                return TouchMode.MODE_NONE
            } else {
                // The second finger's index is picked up only on the change from one pointer to
                // two.
                if (oldPointerCount == 1) {
                    secondaryPointerIndex = motionEvent.findPointerIndex(motionEvent.getPointerId(1))
                }

                lastPrimaryPoint.x = primaryPoint.x
                lastPrimaryPoint.y = primaryPoint.y
                lastSecondaryPoint.x = secondaryPoint.x
                lastSecondaryPoint.y = secondaryPoint.y
                primaryPoint.x = motionEvent.getX(primaryPointerIndex)
                primaryPoint.y = motionEvent.getY(primaryPointerIndex)
                secondaryPoint.x = motionEvent.getX(secondaryPointerIndex)
                secondaryPoint.y = motionEvent.getY(secondaryPointerIndex)

                // Syncing the last secondary point keeps the first pinch step from comparing
                // against the zeroed position.
                if (oldPointerCount == 1) {
                    lastSecondaryPoint.x = secondaryPoint.x
                    lastSecondaryPoint.y = secondaryPoint.y
                }

                return TouchMode.MODE_PINCH_ROTATE
            }
        } catch (e: IllegalArgumentException) {
            return TouchMode.MODE_NONE
        }
    }

    private fun distance(a: MapPoint, b: MapPoint): Float {
        return Math.sqrt((Math.pow((a.x - b.x).toDouble(), 2.0).toFloat() + Math.pow((a.y - b.y).toDouble(), 2.0).toFloat()).toDouble()).toFloat()
    }

    /**
     * Handle touch event.
     *
     * @param motionEvent The motion event.
     * @return always true.
     */
    public fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        // resolveMode reads from a copy that is recycled right after; the action is read from the
        // original event.
        val event = MotionEvent.obtain(motionEvent)
        mode = resolveMode(event)
        event.recycle()
        // Masking with 255 (ACTION_MASK) drops the pointer index: 0 is ACTION_DOWN, 1 is UP, 2 is
        // MOVE, 3 is CANCEL and 5 is POINTER_DOWN.
        val action = motionEvent.getAction() and 255

        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    val mode = mode
                    if (mode == TouchMode.MODE_MOVE) {
                        // Deltas are rounded to whole pixels with rint, so a 2.6px move reports 3.
                        val dx = Math.rint((primaryPoint.x - lastPrimaryPoint.x).toDouble()).toFloat()
                        val dy = Math.rint((primaryPoint.y - lastPrimaryPoint.y).toDouble()).toFloat()
                        val listener = listenerRef.get()
                        if (listener != null) {
                            listener.onDrag(dx, dy)
                        }
                    } else if (mode == TouchMode.MODE_PINCH_ROTATE) {
                        // Ratio of the current finger spread to the previous one, so a spread
                        // growing from 200px to 220px reports 1.1.
                        val scale = distance(primaryPoint, secondaryPoint) /
                                distance(lastPrimaryPoint, lastSecondaryPoint)
                        val listener = listenerRef.get()
                        if (listener != null) {
                            listener.onScale(scale)
                        }

                        val currentDirection = computeDirection(primaryPoint, secondaryPoint)
                        val lastDirection = computeDirection(lastPrimaryPoint, lastSecondaryPoint)
                        // Rotation in radians between the previous and current finger directions;
                        // a direction turning from (1,0) to (0,1) reports π/2.
                        val angle = Math.atan2(currentDirection.y.toDouble(), currentDirection.x.toDouble()).toFloat() -
                                Math.atan2(lastDirection.y.toDouble(), lastDirection.x.toDouble()).toFloat()
                        val listener1 = listenerRef.get()
                        if (listener1 != null) {
                            listener1.onRotate(angle)
                        }
                    }
                } else if (action == 5) {
                    multiTouchActive = true
                } else if (action == 3) {
                    multiTouchActive = false
                    reset()
                }
            } else {
                // ACTION_UP still carries the lifting finger, so resolveMode applied the
                // one-pointer tap rules to this event.
                if (mode == TouchMode.MODE_TAP) {
                    val listener = listenerRef.get()
                    if (listener != null) {
                        listener.onTap(motionEvent)
                    }
                }
                multiTouchActive = false
                reset()
            }
        } else {
            // Clears a flag that the previous gesture left set.
            multiTouchActive = false
        }
        return true
    }

    companion object
}
