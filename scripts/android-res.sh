#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) that Maven copied into <target>/aars, puts their classes on the class path
# (<target>/classes, test-scope ones in <target>/test-classes), then runs aapt over the app's res/ and theirs:
# R classes into <target>/generated-sources/r and the resources apk Robolectric loads (<target>/resources.ap_).
set -eu
export LC_ALL=C
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
un=$out/aar-unpacked
rm -rf "$un" "$out/generated-sources/r" "$out/ids-res"
mkdir -p "$un" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/ids-res/values"
res=(); pkgs=()
for scope in compile test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for aar in "$out"/aars/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$un/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
    done
    if [ "$scope" = compile ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# What aapt v1 rejects in these libraries' values: <id name=.../> and format= on android: attrs in styleables.
find "$un" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' \
  -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' {} +
# Ids used before they are declared: declare every @id/ and @+id/ name once.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$top/src/main/res" "$un"/*/res 2>/dev/null | sed 's/.*id\///' | sort -u \
    | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$out/ids-res/values/ids.xml"
app=(); [ -d "$top/src/main/res" ] && app=(-S "$top/src/main/res")
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${app[@]}" "${res[@]}" \
  -S "$out/ids-res" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
