#!/usr/bin/env bash
# Compiles app + AAR resources with Debian's aapt and extracts AAR classes.
# Usage: aapt.sh <basedir> <builddir>   (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:copy-dependencies has copied every AAR into <builddir>/aars and <builddir>/test-aars)
set -euo pipefail
BASE=$1
OUT=$2
GEN=$OUT/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$GEN" "$OUT/aars-unpacked"; mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes" "$OUT/tmp"
# plexus-archiver has no 'aar' unarchiver, so unzip here
for kind in aars test-aars; do
  for a in "$OUT/$kind"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    mkdir -p "$OUT/aars-unpacked/$kind/$n"
    unzip -qo "$a" -d "$OUT/aars-unpacked/$kind/$n"
  done
done
AARS=$OUT/aars-unpacked/aars
# aapt (v1) compatibility fixes for AAR resources produced by aapt2-era AGP:
#  - <id name="x"/> shorthand        -> <item type="id" name="x"/>
#  - format="..." on android:* attrs inside declare-styleable (aapt1: "Attribute ... has already been defined")
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
#  - forward references "@id/x" in layouts (aapt1 needs "@+id/x" when x is declared later)
find "$AARS" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
TEST_AARS=$OUT/aars-unpacked/test-aars

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  # library classes (+ bundled jars) go straight into target/classes so javac and surefire see them
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/classes" -x 'META-INF/*' >/dev/null 2>&1
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes" -x 'META-INF/*' >/dev/null 2>&1; done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library needs its own R class if its R.txt is non-empty
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# test-scoped AARs (androidx.test:monitor etc. pulled in by Robolectric): classes only
if [ -d "$TEST_AARS" ]; then
  for d in "$TEST_AARS"/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/test-classes" -x 'META-INF/*' >/dev/null 2>&1
  done
fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$GEN" -m \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_" >/dev/null
