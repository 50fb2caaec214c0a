#!/usr/bin/env bash
# Copies src/main/java into the folder given, less the files listed under "Files left out" in
# README.md (lines "- `path`: why"), so that both compilers read only the files in the build.
# With a second argument "true" it copies every file (for build/errors.py).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out="$1"
rm -rf "$out"; mkdir -p "$out"
cp -r "$root/src/main/java/." "$out/"
[ "${2:-false}" = true ] && exit 0
sed -n '/^## Files left out/,/^## /p' "$root/README.md" | sed -n -E 's/^- `([^`]+)`.*/\1/p' |
  while read -r f; do rm -f "$out/$f"; done
