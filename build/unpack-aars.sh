#!/usr/bin/env bash
# Unzips the AARs that libs/pom.xml copied: classes.jar and libs/*.jar into target/classes (or
# target/test-aar-classes for the tests' AARs); res/ into target/aar-res/<name>/res with the
# package of its manifest in target/aar-res/packages, for aapt (v1, which rejects two forms that
# aapt2 writes: <id name=".."/> and <attr format=".." name="android:.."/> inside declare-styleable).
set -euo pipefail
t="$1"
work="$t/aar-work"
rm -rf "$work" "$t/aar-res" "$t/test-aar-classes"
mkdir -p "$work" "$t/aar-res" "$t/classes" "$t/test-aar-classes"
: > "$t/aar-res/packages"
unpack() { # aar, class folder
  local aar="$1" out="$2" name d
  name=$(basename "$aar" .aar)
  d="$work/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$t/aar-res/$name"
    cp -r "$d/res" "$t/aar-res/$name/res"
    find "$t/aar-res/$name/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' {} +
    sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$t/aar-res/packages"
  fi
}
for a in "$t"/aars/*.aar; do [ -f "$a" ] && unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-aar-classes"; done
rm -rf "$work"
