#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path, res/ to aapt) and makes R for the app and the AAR
# packages, and the resource apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")/../.."
res=(); pkgs=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  case "$aar" in
    */androidx.test*) out="$target/test-classes" ;;   # Robolectric's own AARs: test class path only
    *) out="$target/classes"
       if [ -d "$d/res" ]; then
         res+=(-S "$d/res")
         pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
       fi ;;
  esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }   # 11: only META-INF
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the project's own org/apache/android/xmpp/Manifest.java stays; aapt's copy would clash with it
rm -f "$target/generated-sources/r/org/apache/android/xmpp/Manifest.java"
