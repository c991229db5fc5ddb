#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml): stages the sources that compile, unpacks the
# AARs' classes and resources, makes R and target/resources.ap_ with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. src/main/java less build/excluded.txt (paths relative to src/main/java; # starts a comment)
rm -rf $T/staging/java && mkdir -p $T/staging/java
grep -v '^\s*\(#\|$\)' "${EXCLUDE_LIST:-build/excluded.txt}" | sed 's/\s*#.*//' > $T/excluded.list || true
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > $T/all.list
sort $T/excluded.list | comm -23 $T/all.list - > $T/staged.list
(cd src/main/java && tar cf - -T ../../../$T/staged.list) | (cd $T/staging/java && tar xf -)

# 2. AARs: resources to target/aar/<name>, classes to target/classes (test-only ones to test-classes)
mkdir -p $T/aar $T/classes $T/test-classes
[ -f $T/aar-classes.list ] || rm -f $T/aar/*/.done   # the list of the AARs' classes is made as they unpack
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$T/classes
    case "$name" in monitor-*|core-1.[4-9]*|runner-*|ext-junit-*) out=$T/test-classes ;; esac
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$out" -x "META-INF/MANIFEST.MF" 2>/dev/null || true
      unzip -Z1 "$j" | grep -v '/$' | sed "s#^#$out/#" >> $T/aar-classes.list
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr( [^>]*?)?( format="[^"]*")([^>]*name="android:)#<attr$1$3#g; s#(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"#$1#g'
    fi
    touch "$dir/.done"
  fi
done

# Classes of files that left the build must not linger: keep only the AARs' classes in target/classes
sort -u -o $T/aar-classes.list $T/aar-classes.list
find $T/classes -type f | sort | comm -23 - $T/aar-classes.list | xargs -r rm -f

# 3. R classes and the resource apk
RES_ARGS=() ; PKGS=()
for dir in $T/aar/*/; do
  case "$dir" in */monitor-*|*/runner-*|*/ext-junit-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -I $FRAMEWORK --extra-packages "$EXTRA" -F $T/resources.ap_

# 4. Robolectric reads the resource apk through this file
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.tesla.android.vacuum.goog
EOP
