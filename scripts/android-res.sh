#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (compile scope) and target/aar-test (test scope),
# puts their classes on the classpath (target/classes resp. target/test-classes),
# runs aapt (or aapt2) over app + AAR resources -> target/generated-sources/r (R.java) + target/resources.ap_,
# and writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <extra-packages colon-separated> [aapt|aapt2] [build dir]
set -euo pipefail
cd "$1"
EXTRA=${2:-}
TOOL=${3:-aapt}
FW=/usr/share/android-framework-res/framework-res.apk
T=${4:-$PWD/target}
GEN=$T/generated-sources/r
X=$T/aar-unpacked
rm -rf "$X" "$GEN" "$T/aapt2"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

RES=()      # library res dirs (file-name order; support 28 AARs have no conflicting values)
PKGS=()     # library packages that need an R class
unpack() {  # $1 = aar file, $2 = classes destination
  local d="$X/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  if [ -d "$d/res" ]; then RES+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
ALLPKGS=$(printf '%s\n' "${PKGS[@]}" ${EXTRA//:/ } | sort -u | paste -sd: -)

if [ "$TOOL" = aapt2 ]; then
  mkdir -p "$T/aapt2"
  LINK_R=()
  for r in "${RES[@]}"; do
    z="$T/aapt2/$(basename "$(dirname "$r")").zip"
    aapt2 compile --dir "$r" -o "$z"
    LINK_R+=(-R "$z")
  done
  aapt2 compile --dir res -o "$T/aapt2/app.zip"
  aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest AndroidManifest.xml \
    --auto-add-overlay "${LINK_R[@]}" -R "$T/aapt2/app.zip" \
    --java "$GEN" --extra-packages "$ALLPKGS"
else
  S=()
  for r in "${RES[@]}"; do S+=(-S "$r"); done
  # app res first = highest priority; later -S dirs are overlays -> --auto-add-overlay
  aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${S[@]}" \
    -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$ALLPKGS"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/AndroidManifest.xml
android_merged_resources=$PWD/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.calvifen.RawVision
PROPS
