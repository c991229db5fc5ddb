// Stand-in for ShortcutInfoCompat.Builder.addCapabilityBinding(String) of androidx.core 1.5+, which
// the pinned core 1.3.2 lacks. As in the library, a capability binding is published as one of the
// shortcut's categories.
package androidx.core.content.pm

fun ShortcutInfoCompat.Builder.addCapabilityBinding(capability: String): ShortcutInfoCompat.Builder =
    setCategories(setOf(capability))
