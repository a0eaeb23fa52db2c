#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml, res/ and assets/ into the resource APK that Robolectric reads,
# writes com.weltaria.common.R with the app's numbers, and stops when a number differs from the
# committed com/weltaria/shouzhuan/R.java.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$top/target}
gen=$out/generated-sources/aapt
main=$top/src/main
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" --extra-packages com.weltaria.common \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
ids() { awk '/ class /{c=$5} /static final int [a-zA-Z_0-9]+=/{sub(/;.*/,""); split($5,a,"="); print c "/" a[1] "=" a[2]}' "$1" | sort -u; }
bad=$(comm -23 <(ids "$gen/com/weltaria/shouzhuan/R.java") <(ids "$main/java/com/weltaria/shouzhuan/R.java"))
if [ -n "$bad" ]; then echo "aapt numbers differ from R.java (pin them in res/values/public.xml):"; echo "$bad"; exit 1; fi
rm -f "$gen/com/weltaria/shouzhuan/R.java"
