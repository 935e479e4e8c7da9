#!/usr/bin/env bash
# Unpacks every AAR that the pom copied to target/aars (classes into target/classes, test AARs into
# target/test-classes), then runs Debian's aapt over src/main/res and every AAR's res: R for the app and for
# each library package, and the resource file that Robolectric loads (test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=(com.zennotia.acmn)
unpack() { # aar, class output
  local aar=$1 out=$2 name dir
  name=$(basename "$aar"); name=${name%.*}
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 knows <item type="id"> but not the short <id> tag that newer AARs use.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
# An apklib holds source and res: the source goes to a generated source root, the res to aapt.
mkdir -p "$target/generated-sources/apklib"
for lib in "$target"/aars/*.apklib; do
  [ -e "$lib" ] || continue
  unpack "$lib" "$target/classes"
  cp -r "$work/$(basename "$lib" .apklib)/src/." "$target/generated-sources/apklib/"
done
for aar in "$target"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-classes"; done
# flexible-adapter ships Java 21 class files that use nothing newer than Java 8: lower their version to 61.
if [ -d "$target/classes/eu/davidea" ]; then
  find "$target/classes/eu/davidea" -name '*.class' -print0 | while IFS= read -r -d '' f; do
    printf '\x00\x3d' | dd of="$f" bs=1 seek=6 conv=notrunc status=none
  done
fi

# slidinguppanel still refers to the old android.support classes: point them at androidx.
[ -d "$target/classes/com/sothree" ] && python3 "$base/tools/relocate.py" "$target/classes/com/sothree"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.zennotia.mobile$' | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
