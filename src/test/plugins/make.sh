#!/usr/bin/env bash
# Makes the test APKs with Debian's aapt, apksigner, android-framework-res and the JDK's keytool;
# host.apk is the host app for Robolectric: the library's manifest and the asset demo_asset.apk.
set -e
cd "$(dirname "$0")"
res=/usr/share/android-framework-res/framework-res.apk
tmp=$(mktemp -d)
for key in sample other; do
  [ -f $key.p12 ] || keytool -genkeypair -keystore $key.p12 -storetype PKCS12 -storepass secret -alias $key \
    -keyalg RSA -dname CN=$key -validity 36500
done
# plugin FILE VERSION KEY [LAUNCHER]
plugin() {
  meta=${4:+"<meta-data android:name=\"Launcher\" android:value=\"$4\"/>"}
  cat > $tmp/AndroidManifest.xml <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="pm.sample.plugin">
  <application>$meta</application>
</manifest>
XML
  rm -f $1
  aapt package -M $tmp/AndroidManifest.xml -I $res --version-name $2 --min-sdk-version 21 -F $1
  apksigner sign --ks $3.p12 --ks-pass pass:secret --v4-signing-enabled false $1
}
launcher=pm.sample.plugin.Launcher
plugin plugin-1.0.0.apk 1.0.0 sample $launcher
plugin plugin-1.1.0.apk 1.1.0 sample $launcher
plugin plugin-1.2.0.apk 1.2.0 sample $launcher
plugin nolauncher.apk 1.2.0 sample
plugin otherkey.apk 1.2.0 other $launcher
mkdir $tmp/assets
cp plugin-1.0.0.apk $tmp/assets/demo_asset.apk
rm -f host.apk
aapt package -M ../../main/AndroidManifest.xml -A $tmp/assets -I $res -F host.apk
rm -rf $tmp
