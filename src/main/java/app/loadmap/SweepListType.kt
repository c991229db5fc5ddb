/*
 * Two list kinds, PresetType and HistoryType, declared as plain enum constants.
 */
package app.loadmap

enum class SweepListType {
    PresetType,
    HistoryType
}
