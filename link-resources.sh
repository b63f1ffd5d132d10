#!/usr/bin/env bash
# Does what the Android build would: links the app's resources with those of the AARs that Maven
# copied to target/aar (Debian's aapt), puts the AARs' classes and all R classes in target/classes
# and tells Robolectric where the linked resources and the manifest are.
set -eu
cd "$(dirname "$0")"
out=target/classes
mkdir -p $out/com/android/tools target/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  [ -d "$dir/res" ] || continue
  # aapt v1 does not read <id name="..."/>
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $out $(find target/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.application.timestripe \
  > $out/com/android/tools/test_config.properties
