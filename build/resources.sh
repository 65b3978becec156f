#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (v1): stages each unpacked AAR's res/ with the rewrites aapt v1 needs
# (prepres.py, fwdids.py), generates R for the app and for every library package with resources, packages the resource
# apk, and writes the test_config.properties that Robolectric reads. Run by the Maven build (generate-sources).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
aars=$t/aar
staged=$t/res-staged
for f in "$t"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }
done
rm -rf "$staged" "$t/generated-sources/r"
mkdir -p "$staged" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

material=() appcompat=() others=() core=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  has_res=0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    has_res=1
    python3 "$base/build/prepres.py" id,attrfmt,dimenfrac "$dir/res" "$staged/$name" "$t/res-changes.log"
    case "$name" in
      com.google.android.material.*) material+=("$staged/$name") ;;
      androidx.appcompat.*) appcompat+=("$staged/$name") ;;
      androidx.core.core) core+=("$staged/$name") ;;
      *) others+=("$staged/$name") ;;
    esac
  fi
  if [ -n "$pkg" ] && { [ $has_res = 1 ] || [ -s "$dir/R.txt" ]; }; then packages+=("$pkg"); fi
done
libs=("${material[@]}" "${appcompat[@]}" "${others[@]}" "${core[@]}")
mkdir -p "$staged/_ids/values"
python3 "$base/build/fwdids.py" "$staged/_ids/values/ids.xml" "${libs[@]}" > /dev/null

args=()
for d in "$base/src/main/res" "$staged/_ids" "${libs[@]}"; do [ -d "$d" ] && args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'fr.sylelin.android' | sort -u | paste -sd: -)
assets=$base/src/main/assets
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$assets
android_resource_apk=$t/resources.ap_
android_custom_package=fr.sylelin.android
EOF
