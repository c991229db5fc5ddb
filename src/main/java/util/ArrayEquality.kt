/*
 * Compares primitive arrays by content, tolerating null: two nulls are equal, one null is not,
 * otherwise element by element.
 */
package util

class ArrayEquality {
    companion object {
        fun equalsShorts(a: ShortArray?, b: ShortArray?) = a.contentEquals(b)
        fun equalsInts(a: IntArray?, b: IntArray?) = a.contentEquals(b)
        fun equalsBytes(a: ByteArray?, b: ByteArray?) = a.contentEquals(b)
        fun equalsLongs(a: LongArray?, b: LongArray?) = a.contentEquals(b)
    }
}
