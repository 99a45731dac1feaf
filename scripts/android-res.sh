#!/bin/sh
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put
# the AARs under target/aars/<scope>/. Unpacks them, puts their classes on the class paths
# and links all resources with aapt into target/resources.apk plus R.java sources.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
resdirs=""; pkgs=""
for scope in compile runtime test; do
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    if [ "$scope" != test ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      resdirs="$resdirs -S $d/res"
      pkgs="$pkgs:$pkg"
    fi
  done
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
  -I "$FW" --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/resources.apk"
# copy-dependencies never deletes: drop the copies so a changed version leaves no stale AAR
rm -rf "$T/aars"
