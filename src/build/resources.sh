#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, links the app's
# resources with theirs using Debian's aapt, compiles the libraries' R classes, and writes what the
# tests need: Robolectric's test config and the certificate of the stand-in server in stubs/.
set -e
t=$PWD/target
res=()
packages=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/lstar/res/values"
rm -rf "$t/gen" && mkdir "$t/gen"
for aar in "$t"/aar/*/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "$aar")
  out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
  done
  [[ $aar == */test/* ]] && continue
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/>; the same id as an item links.
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
done

# Debian's framework-res is API 29; core's resources use android:lStar (API 31) at its id in android-all 35.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/public.xml"
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  -J "$t/gen" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  2> >(grep -v 'beyond type entryCount' >&2)
# The app's own R.java is committed with these ids; only the libraries' R classes are compiled.
rm -rf "$t/gen/ir"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
[ -f "$t/stub.p12" ] || keytool -genkeypair -alias app.example -keyalg RSA -dname CN=app.example \
  -ext SAN=dns:app.example -validity 3650 -storetype PKCS12 -keystore "$t/stub.p12" -storepass hamsafar
