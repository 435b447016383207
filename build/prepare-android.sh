#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory.
# Unpacks the AARs that dependency:copy-dependencies put in TARGET/aars/<scope>/: the classes
# of compile/runtime ones go to TARGET/classes, of test ones to TARGET/test-classes.
# Then aapt makes R.java (app package and each AAR package) and TARGET/resources.ap_.
# Usage: build/prepare-android.sh TARGET
set -euo pipefail
target=$1
res=()
pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for aar in "$target"/aars/{compile,runtime,test}/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aars/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  case $aar in "$target"/aars/test/*) out=$target/test-classes ;; esac
  mkdir -p "$out"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$dir/classes"
    # R classes come from aapt below, not from the jar
    find "$dir/classes" \( -name R.class -o -name 'R$*.class' -o -path '*/META-INF/MANIFEST.MF' \) -delete
    cp -r "$dir/classes/." "$out/"
  fi
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2 || true)
  # androidx.cardview's R is in src/main/java
  case $pkg in ''|androidx.cardview|com.zalmelix) ;; *) pkgs+=("$pkg") ;; esac
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" "${extra[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
