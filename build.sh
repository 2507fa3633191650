#!/usr/bin/env bash
# Run by Maven (generate-resources) after it copied every AAR to target/aars: unpacks each AAR,
# puts its classes on the class path (target/classes), packs src/main/res, src/main/assets and the
# AARs' res with Debian's aapt into the resource apk that Robolectric reads, compiles the
# libraries' R classes, and builds the notification server stand-in (stubs/NotifyServer.java)
# and its key pair.
# $1: the android-all jar, whose org.json the stand-in uses.
set -euo pipefail
T=target
rm -rf $T/aar $T/r && mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
# -J writes only the libraries' R classes: the app's own R is src/main/java/.../R.java.
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d $T/classes $(find $T/r -name R.java)
javac -nowarn -cp "$1" -d $T/test-classes stubs/NotifyServer.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/AndroidManifest.xml
android_custom_package=com.wellatra.haryanvirishte
EOF
[ -f $T/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -dname CN=app.example \
  -ext SAN=dns:app.example -validity 3650 -storetype PKCS12 -keystore $T/stub.p12 \
  -storepass stubstub -keypass stubstub >/dev/null 2>&1
