#!/usr/bin/env bash
# Links src/main/res with the res of every unpacked AAR by Debian's aapt (aapt 1) into one
# resource apk, and writes R.java for the app and for each library package.
# Usage: link-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$base/target/aar
libres=$target/aar-res
gen=$target/generated-sources/aapt
rm -rf "$libres" "$gen"
mkdir -p "$libres" "$gen"
dirs=()
packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$libres/$name"
    # aapt 1 refuses <id name="..."/>; the same entry as an item it takes.
    find "$libres/$name" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    dirs+=(-S "$libres/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.apk"
