#!/bin/bash
# Makes R for the app and its AARs with Debian's aapt, and unpacks the AARs' classes into target/classes.
# Arguments: the AAR files (pom.xml's antrun step hands them on).
set -e
gen=target/generated-sources/r
rm -rf "$gen" target/aar
mkdir -p "$gen" target/classes
res="" packages=""
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 10 takes no <id name=.../> in values
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/pricecheker.apk \
    --extra-packages "${packages#:}"
