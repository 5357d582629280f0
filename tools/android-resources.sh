#!/usr/bin/env bash
# Called by Maven at initialize with the build directory. Unpacks the AARs that
# maven-dependency-plugin copied to aar/main and aar/test: their classes go onto the class
# paths (classes, test-classes). The app's resources and the libraries' go through Debian's
# aapt, which writes R for the app and for each library, and the resource apk that Robolectric
# reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)

unpack() { # <folder of .aar files> <classes folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=() packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] || continue
  # Two forms that the API 29 aapt can't read: <id name="x"/> and the android:lStar attribute.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
