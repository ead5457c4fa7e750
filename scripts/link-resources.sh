#!/usr/bin/env bash
# Run by Maven (initialize). Unpacks the AARs that Maven copied to target/aar and puts their
# classes in target/classes; links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and R; tells Robolectric where they are; makes the certificate and hosts
# file that point the code's server names at the stub servers on this machine.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/stub-net"
res=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt v1 takes <item type="id"/> where some libraries write <id/>.
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout:com.google.android.gms.common
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=kr.co.mk.mbntv
PROPS
names="api.example api-server.example push-server.example"
echo "127.0.0.1 $names" > "$t/stub-net/hosts"
[ -f "$t/stub-net/stub.p12" ] || keytool -genkeypair -keystore "$t/stub-net/stub.p12" -storetype PKCS12 \
  -storepass changeit -alias stub -keyalg RSA -validity 3650 -dname CN=api.example \
  -ext SAN=dns:${names// /,dns:} >/dev/null 2>&1
