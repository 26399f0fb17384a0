#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (BUILD-NOTES.md): unpacks the AARs that Maven copied, makes the
# resource table and the libraries' R classes, puts the AARs' classes where javac and surefire see them, and writes
# the test_config.properties through which Robolectric finds the resources. Called by pom.xml.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of .aar files, $2 = where their classes go
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            if [ -f "$dir/res/values/values.xml" ]; then
                sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' \
                    "$dir/res/values/values.xml"
            fi
        fi
        mkdir -p "$2"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        if [ -d "$dir/libs" ]; then
            for jar in "$dir"/libs/*.jar; do unzip -q -o "$jar" -d "$2"; done
        fi
    done
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

resdirs=() packages=()
for dir in "$target"/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" --auto-add-overlay --extra-packages "$extra" -F "$target/resources.ap_"
rm -f "$gen/com/lanvarex/bondi/R.java"
for r in $(grep -rl "ColorStateListItem_lStar" "$gen"); do
    sed -i -E 's#^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([^;]+);#&\n\1public static\2 int ColorStateListItem_android_lStar = \3;#' "$r"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lanvarex.bondi
PROPS
