#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aars, puts their classes where
# javac and Surefire see them, links their resources with the app's through aapt into R.java and a
# resources apk, and writes the test config that tells Robolectric where the apk and manifest are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/android"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.* AARs come in with Robolectric: their classes are for the tests only.
    case "$name" in androidx.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/android/resources.apk" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$target/android/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.eltanex.app
EOT
