#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the compile path,
# compiles and links the resources with Debian's aapt2 into R.java and the resource apk that
# Robolectric loads. $1 is the build folder.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$1"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$base/src/main/assets" "$t/classes" "$t/aapt" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

packages=()
libzips=()
for file in "$t"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$t/aars/$name"
  if [ ! -f "$t/aapt/$name.done" ]; then
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes" || true
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" || true; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      # framework-res here is API 29: it lacks android:lStar (one attr line in androidx.core)
      find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
      aapt2 compile --dir "$aar/res" -o "$t/aapt/$name.zip"
    fi
    touch "$t/aapt/$name.done"
  fi
  [ -f "$t/aapt/$name.zip" ] || continue
  libzips+=(-R "$t/aapt/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

rm -f "$t/aapt/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$t/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" "${libzips[@]}" -R "$t/aapt/app.zip" \
  --auto-add-overlay --extra-packages "$extra" -A "$base/src/main/assets" \
  --java "$t/generated-sources/r" -o "$t/resources.apk"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar (an API 31 attribute that the
# API 29 framework lacks, dropped above): point it at the app-namespace lStar of the same styleable.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\( *public static final int \)ColorStateListItem_lStar=\([0-9]*\);/&\n\1ColorStateListItem_android_lStar=\2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.apps.trudio
PROPS
