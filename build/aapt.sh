#!/bin/bash
# Does the Android part of the build that Maven can't: takes each AAR's classes onto the class
# path, generates R for the app and every library package with Debian's aapt, packs resources and
# assets into target/resources.ap_ and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/lib-res
res_dirs=() packages=()
for a in $T/aars/*.aar $T/aars-test/*.aar; do
    rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done
for a in $T/aars/*.aar; do
    d=${a%.aar} name=$(basename "${a%.aar}")
    unzip -qo "$d/classes.jar" -d $T/classes
    res="$d/res"
    if [ -z "$(find "$res" -type f 2>/dev/null | head -1)" ]; then
        # Some AARs keep their resource folders at the root.
        res=$T/lib-res/$name
        rm -rf "$res" && mkdir -p "$res"
        for r in "$d"/{anim,animator,color,drawable,layout,menu,mipmap,raw,values,xml}*; do
            [ -d "$r" ] && cp -r "$r" "$res/"
        done
    fi
    [ -n "$(find "$res" -type f | head -1)" ] && res_dirs+=(-S "$res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $T/aars-test/*.aar; do
    unzip -qo "${a%.aar}/classes.jar" -d $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.aldevia.gaozhonghuaxue
PROPS
