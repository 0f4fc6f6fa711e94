#!/bin/sh
# Unpacks the support library's AARs (classes onto the class path, resources for aapt) and runs
# Debian's aapt to make R and target/resources.ap_. Run by Maven in generate-sources.
set -e
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf ../$(basename "$aar")); fi
  case "$(basename "$aar")" in
    *.monitor.aar|*espresso*) out=$T/test-aar-classes ;;
    *) out=$T/classes ;;
  esac
  if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "$OLDPWD/$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    RES="$RES -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$PKGS" $ASSETS -F $T/resources.ap_
