#!/bin/bash
# Makes R and the resource package with Debian's aapt from the app's and the AARs' resources, puts
# the AARs' classes beside the app's and tells Robolectric where the resources are.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.elrotec.setupwizard
END
