#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars*/ into
#  - classes on the class path (target/classes, target/test-classes)
#  - one resource table packaged by Debian's aapt v1 (target/resources.ap_)
#  - R.java for every library package whose code reads its own R (target/generated-sources/r)
#  - merged assets (target/merged-assets)
# usage: android-res.sh <basedir> <builddir> <capacitor android dir>
set -euo pipefail
BASE=$1; OUT=$2; CAP=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$OUT/aar-x; RES=$OUT/aar-res; GEN=$OUT/generated-sources/r; ASSETS=$OUT/merged-assets
rm -rf "$X" "$RES" "$GEN" "$ASSETS" "$OUT/r-all"; mkdir -p "$X" "$RES" "$GEN" "$ASSETS" "$OUT/classes" "$OUT/test-classes"

extract() { # $1 aar dir, $2 classes dest
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$X/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
    done
  done
}
extract "$OUT/aars" "$OUT/classes"
extract "$OUT/aars-test" "$OUT/test-classes"

# R packages that some code reads: scan each AAR's byte code for <pkg>/R$<type>
RPKGS=$(for j in "$X"/*/classes.jar; do unzip -p "$j" '*.class' 2>/dev/null | grep -a -o '[A-Za-z0-9_/]*/R\$[a-z]*' || true; done \
        | sed 's#/R\$.*##' | grep -v '^android$' | sort -u | tr '/' '.')
RPKGS="$RPKGS com.getcapacitor.android"

patch_res() { # $1 source res dir, $2 dest
  cp -r "$1" "$2"
  # aapt1 cannot link API 31+ android: attributes (framework-res is API 29)
  find "$2" -mindepth 1 -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
  find "$2" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
}
SARGS=(-S "$BASE/src/main/res")
patch_res "$CAP/capacitor/src/main/res" "$RES/00-capacitor"; SARGS+=(-S "$RES/00-capacitor")
i=1
for f in "$OUT"/aars/*.aar; do
  n=$(basename "$f" .aar)
  if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
    dst=$RES/$(printf %02d $i)-$n; patch_res "$X/$n/res" "$dst"; SARGS+=(-S "$dst"); i=$((i+1))
  fi
done

cp -r "$BASE/src/main/assets/." "$ASSETS/" 2>/dev/null || true
cp -r "$CAP/capacitor/src/main/assets/." "$ASSETS/"

mkdir -p "$OUT/r-all"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" "${SARGS[@]}" -A "$ASSETS" \
  -J "$OUT/r-all" --extra-packages "$(echo $RPKGS | tr ' ' ':')" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# keep the library R classes, drop the app's own (it is hand-written in src/main/java)
for p in $RPKGS; do
  d=$(echo "$p" | tr . /); mkdir -p "$GEN/$d"
  # android:lStar (API 31) was removed from <declare-styleable ColorStateListItem>, but androidx.core's
  # ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar's index
  # (no XML in this build can carry android:lStar, since aapt1 links against API 29)
  sed -E '/public static( final)? int ColorStateListItem_lStar *= *([0-9]+);/{p;s/ColorStateListItem_lStar/ColorStateListItem_android_lStar/;}' \
      "$OUT/r-all/$d/R.java" > "$GEN/$d/R.java"
done
echo "android-res: $(echo $RPKGS | wc -w) R packages, $((${#SARGS[@]}/2)) res dirs"

# the app's R classes are hand-written: check every id they give (decimal or hex) against the packaged table
# (aapt --output-text-symbols => R.txt); a field whose resource the app does not define is only counted
awk -v rtxt="$OUT/R.txt" '
  function num(x,  i, n) { if (x !~ /^0x/) return x + 0
    for (i = 3; i <= length(x); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(x, i, 1))) - 1
    return n }
  BEGIN { while ((getline l < rtxt) > 0) { split(l, f, " "); if (f[1] == "int") v[f[2] "/" f[3]] = num(f[4]) } }
  { s = $0
    while (match(s, /class [A-Za-z_]+|int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/)) {
      t = substr(s, RSTART, RLENGTH); s = substr(s, RSTART + RLENGTH)
      if (t ~ /^class /) { cls = substr(t, 7); continue }
      split(t, p, /[ =]+/); key = cls "/" p[2]; want = num(p[3]); n++
      if (!(key in v)) { undef++; continue }
      if (v[key] != want) { printf "R mismatch: %s hand-written %d, packaged %d\n", key, want, v[key]; bad++ }
    } }
  END { if (bad) exit 1; printf "android-res: %d hand-written ids, %d packaged and matching, %d not defined\n", n, n - undef, undef }' \
  "$BASE"/src/main/java/live/chunshui/{app,brand,core}/R.java
