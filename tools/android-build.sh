#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources): puts the AARs'
# classes on the class paths, links the resources with aapt v1, compiles the libraries' R classes,
# writes Robolectric's test_config.properties and makes the stand-ins' certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/stubs"

# Unpacks one AAR (and its classes) once; prints its folder.
unpack() {
  local aar=$1 into=$2 dir
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=""/> nor android:lStar, nor the resources of API 30 and above.
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  echo "$dir"
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/all/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

gen=$target/generated-r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# API 29's framework has no systemExempted service type: aapt links a copy without it.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets -J "$gen" \
  --extra-packages "$extra" -F "$target/resources.ap_"

# The app's own R is the hand-written one; aapt's must give every id the same value.
ids() {
  awk '/class [a-z_]+ /{for(i=1;i<=NF;i++) if($i=="class") c=$(i+1)} /int [A-Za-z_0-9]+ *= *0x/{
    gsub(/[;=]/," "); for(i=1;i<=NF;i++) if($i=="int") print c"."$(i+1)"="$(i+2)}' "$1" | sort
}
app=src/main/java/com/ralsatix/fastvpn/R.java
missing=$(comm -23 <(ids "$app") <(ids "$gen/com/ralsatix/fastvpn/R.java"))
if [ -n "$missing" ]; then
  echo "aapt gave other ids than R.java for: $missing" >&2
  exit 1
fi
rm "$gen/com/ralsatix/fastvpn/R.java"
find "$gen" -name R.java > "$gen/sources"
javac -nowarn -d "$target/classes" @"$gen/sources"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralsatix.fastvpn
EOF

# The HTTPS stand-in's certificate for the code's host names, and the hosts file that points
# those names at this machine.
hosts="nodes.example ipapi.co cp.cloudflare.com"
echo "127.0.0.1 $hosts" > "$target/stubs/hosts"
if [ ! -f "$target/stubs/trust.p12" ]; then
  rm -f "$target/stubs/server.p12"
  keytool -genkeypair -keystore "$target/stubs/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=nodes.example \
    -ext SAN=dns:nodes.example,dns:ipapi.co,dns:cp.cloudflare.com -noprompt 2> /dev/null
  keytool -exportcert -keystore "$target/stubs/server.p12" -storepass changeit -alias server \
    -file "$target/stubs/server.cer" 2> /dev/null
  keytool -importcert -keystore "$target/stubs/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$target/stubs/server.cer" -noprompt 2> /dev/null
fi
