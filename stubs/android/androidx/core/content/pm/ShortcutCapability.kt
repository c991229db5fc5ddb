// Stand-in for ShortcutInfoCompat.Builder.addCapabilityBinding, a member androidx.core has from
// 1.5.0 on; this build keeps androidx.core 1.3.2 (newer releases need resources that Debian's aapt
// cannot read). As in androidx.core, the capability becomes a category of the shortcut.
package androidx.core.content.pm

fun ShortcutInfoCompat.Builder.addCapabilityBinding(capability: String): ShortcutInfoCompat.Builder =
    setCategories(setOf(capability))
