#!/bin/bash
# Makes R.java for the app and every AAR package, the resource APK and Robolectric's test_config.properties.
# usage: aapt.sh <project root> <unpacked aars> <target dir>
set -e
root=$1; aars=$2; target=$3
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(); pkgs=com.quasavo.backupsms
for d in "$aars"/*/; do
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		args+=(-S "$d/res")
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" --extra-packages "$pkgs"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quasavo.backupsms.backupsmslite
PROPS
