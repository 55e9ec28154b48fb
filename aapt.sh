#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths
# (main AARs into target/classes, test-only ones into target/test-classes) and compiles the app's
# resources with theirs: R sources for the app and the libraries, and the resource apk that
# Robolectric loads. Usage: aapt.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r src/main/assets
res=()
pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    dir=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    out=$t/test-classes
    if [[ $aar == $t/aar/main/* ]]; then
        out=$t/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        # androidx.cardview's R is kept in src/main/java.
        if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then pkgs+=("$pkg"); fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$1" -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
