#!/usr/bin/env bash
# Links src/main/res and the libraries' resources (unpacked by unpack-aars.sh) with Debian's aapt
# (v1) against Debian's framework-res.apk: writes R for com.lanvino.voip (the manifest's package),
# com.lanvino.common and every library package with resources, and the resource apk that
# Robolectric reads. Arguments: aar-res folder, R output folder, apk path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
aarres="$1"; rdir="$2"; apk="$3"
args=()
for d in "$aarres"/*/res; do args+=(-S "$d"); done
pkgs="com.lanvino.common:$(paste -sd: "$aarres/packages")"
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${args[@]}" \
  -J "$rdir" --extra-packages "$pkgs" -F "$apk"
