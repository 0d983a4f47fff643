#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor's Android bridge from npm,
# merges the app's, Capacitor's and the AARs' resources with aapt into R classes and a res.apk,
# unpacks each AAR's classes.jar onto the class path and writes Robolectric's test_config.
set -euo pipefail
cap_version="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
out="$target/android"
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$target/capacitor/capacitor/src/main/java" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target" && npm pack --silent "@capacitor/android@$cap_version" >/dev/null)
  tar xzf "$target/capacitor-android-$cap_version.tgz" -C "$target/capacitor" --strip-components=1
fi

rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/aar-res" "$out/assets" "$target/generated-sources/r" "$target/classes" \
  "$target/android-test/com/android/tools"

res_args=(-S "$root/src/main/res" -S "$target/capacitor/capacitor/src/main/res")
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$target/aar-unpacked/$name"
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  # Each library reads its resources through an R class in its own package.
  packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' || true)
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$out/aar-res/$name"
    # aapt of API 29 knows neither the <id/> shorthand nor the android:lStar attribute.
    find "$out/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$out/aar-res/$name")
  fi
done

cp -r "$root/src/main/assets/." "$out/assets/"
cp "$target/capacitor/capacitor/src/main/assets/native-bridge.js" "$out/assets/"
cp "$root/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
# Robolectric reads the manifest itself; aapt gets a copy without the service types that API 29 lacks.
mkdir -p "$out/aapt"
sed -E 's#android:foregroundServiceType="[^"]*"##' "$out/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"

aapt package -f -m -M "$out/aapt/AndroidManifest.xml" "${res_args[@]}" --auto-add-overlay \
  -A "$out/assets" -I "$framework" -J "$target/generated-sources/r" \
  --custom-package com.weltavio.privatemessenger \
  --extra-packages "$packages" \
  -F "$out/res.apk"
# The app's own R is the one in src/main/java; its ids are pinned by res/values/public.xml.
rm -f "$target/generated-sources/r/com/weltavio/privatemessenger/R.java"

cat > "$target/android-test/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/res.apk
android_merged_assets=$out/assets
android_custom_package=com.weltavio.privatemessenger
PROPS
