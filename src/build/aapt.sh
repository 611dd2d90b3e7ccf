#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AAR dependencies to target/aar/{main,test}.
#  1. unpacks each main AAR's classes.jar (and libs/*.jar) into target/classes, so javac,
#     Surefire and Robolectric see them; test-only AARs (androidx.test:monitor, ...) go
#     to target/test-classes;
#  2. runs aapt over the app's res plus every AAR's res: R.java for com.belbezo.android.alqurancordoba and
#     for each library package (target/generated-sources/aapt), and the resources apk
#     target/resources.ap_ that Robolectric loads (see test_config.properties).
set -euo pipefail
basedir=${1:?basedir}
target=${2:?build directory}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  echo "aapt.sh: needs aapt and $framework: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# unzip a jar's classes without its META-INF; exit code 11 = nothing left to extract
# (support-v4's classes.jar holds only a manifest)
unjar() {
  local skip=()
  if unzip -Z1 "$1" 'META-INF/*' >/dev/null 2>&1; then skip=(-x 'META-INF/*'); fi
  unzip -qq -o "$1" "${skip[@]}" -d "$2" || [ $? -eq 11 ]
}

exploded=$target/aar-exploded
gen=$target/generated-sources/aapt
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
main_names=" "
for aar in "$target"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  main_names+="$name "
  d=$exploded/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unjar "$jar" "$target/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # A library's code refers to its own R class when its R.txt is not empty.
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

for aar in "$target"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  case "$main_names" in *" $name "*) continue ;; esac
  unzip -q -o -j "$aar" classes.jar -d "$exploded/$name"
  unjar "$exploded/$name/classes.jar" "$target/test-classes"
done

# --extra-packages: an R class, with every resource, in each library package as well
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)")
fi
assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  "${extra[@]}" \
  -F "$target/resources.ap_"
