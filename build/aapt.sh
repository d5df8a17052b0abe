#!/usr/bin/env bash
# Unpacks the aar dependencies (classes for javac and the tests, res for aapt) and runs aapt once to make R
# and the resource package that Robolectric reads. Called by the pom in generate-sources: build/aapt.sh <build dir>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
bdir=$1
gen=$bdir/generated-sources/aapt
mkdir -p "$bdir/classes" "$bdir/test-classes" "$bdir/aar" "$bdir/aapt-res" "$gen"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$bdir"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$bdir/aar/$name
  if [ -f "$bdir/aars/main/$name.aar" ]; then dest=$bdir/classes; else dest=$bdir/test-classes; fi
  if [ ! -f "$dir/.done" ] || [ ! -f "$dest/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    touch "$dir/.done" "$dest/.aar-$name"
  fi
  [ "$dest" = "$bdir/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$bdir/aapt-res/$name" ]; then
      cp -r "$dir/res" "$bdir/aapt-res/$name"
      find "$bdir/aapt-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    res_args+=(-S "$bdir/aapt-res/$name")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" -F "$bdir/resources.ap_"
