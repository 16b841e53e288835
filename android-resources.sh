#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar dependencies (classes into
# target/classes, res/ for aapt), gathers the assets (src/main/assets, the jQuery webjars under the
# names the code loads, jQuery UI Touch Punch from the npm registry), then runs Debian's aapt to
# write R for the app and every library package, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/aar $t/assets/js $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

cp -r src/main/assets/. $t/assets/
w=$t/webjars/META-INF/resources/webjars
cp $w/jquery/1.10.2/jquery.min.js $t/assets/js/jquery.min.js
cp $w/jquery/1.10.2/jquery.js $t/assets/js/jquery-1.10.2.js
cp $w/jquery-ui/1.10.4/ui/minified/jquery-ui.min.js $t/assets/js/jquery-ui.min.js
cp $w/jquery-ui/1.10.4/ui/minified/jquery-ui.min.js $t/assets/js/jquery-ui-1.10.4.custom.min.js
if [ ! -f $t/jquery-ui-touch-punch-0.2.3.tgz ]; then
  (cd $t && npm pack --silent jquery-ui-touch-punch@0.2.3 > /dev/null)
fi
tar xzf $t/jquery-ui-touch-punch-0.2.3.tgz -C $t/assets/js --strip-components=1 package/jquery.ui.touch-punch.min.js

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/floatingbible.apk
