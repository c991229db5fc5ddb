/*
 * Lists the four ways a task can end: finished, timed out, error or failed.
 */
package app.device

/** 任务执行结果枚举。 */
enum class TaskResult {
    FINISHED,
    TIMEOUT,
    ERROR,
    FAILED
}
