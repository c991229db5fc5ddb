/*
 * Groups one task with its optional detail and two optional maps; the adapter reads only the task.
 */
package app.sweep

import app.map.SweepMap
import com.dorrinia.android.common_models.moshi.SweepDetailMoshi
import com.dorrinia.android.common_models.moshi.TaskMoshi

data class TaskResultWrapper(
    var task: TaskMoshi,
    var taskDetail: SweepDetailMoshi? = null,
    var map: SweepMap? = null,
    var dyeingMap: SweepMap? = null,
)
