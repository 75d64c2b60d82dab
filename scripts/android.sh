#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs and jars that pom.xml copies into
# target/libs onto the class path, links the app's and the libraries' resources with aapt into
# target/resources.ap_ and their R classes, and compiles the AIDL interfaces.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target gen=target/generated-sources/android
rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$out/classes" "$gen"
res=() pkgs=()
for lib in "$out"/libs/*.aar; do
  dir="$out/aar/$(basename "$lib" .aar)"
  unzip -qo "$lib" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out/classes"
  # aapt reads no <id> tag, and its framework (API 29) has no android:lStar;
  # androidx.core holds all that support-compat's resources define
  [ ! -d "$dir/res" ] || find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  case "$dir" in *support-compat*) ;; *) [ ! -d "$dir/res" ] || res+=(-S "$dir/res");; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for lib in "$out"/libs/*.jar; do
  case "$lib" in *compose-compiler-plugin*) ;; *) unzip -qo "$lib" -d "$out/classes";; esac
done
rm -f "$out/classes/module-info.class"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$gen" {} \;
