#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs that it copied to target/aar on the class path, compiles their
# resources together with the app's into R classes and a resource apk, and tells Robolectric where these are.
set -e
cd target
mkdir -p r assets classes/com/android/tools
pkgs=
res=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
done
grep -rl '<id name=' aar/*/res | xargs -r sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J r -F res.apk
cat > classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_merged_assets=$PWD/assets
android_custom_package=com.talsavan.pro
END
