#!/usr/bin/env bash
# Makes the AARs of the Maven dependency tree usable by javac, aapt and Robolectric.
# Run by exec-maven-plugin in generate-sources: $1 = local Maven repository, $2 = class path of
# jetifier and manifest-merger.
# In:  target/android/deps.txt (mvn dependency:tree), src/main/{AndroidManifest.xml,res,assets}
# Out: AAR classes.jar + libs/*.jar unpacked into target/classes (test-scope AARs: target/test-classes),
#      target/android/AndroidManifest.xml (app manifest merged with those of the AARs),
#      target/android/r (R.java for the app and for every AAR package with resources),
#      target/android/resources.ap_ (aapt), target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
repo=$1 jcp=$2 out=target/android fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
stamp=$( (cat $out/deps.txt src/main/AndroidManifest.xml "$0" tools/Jetify.java tools/pins.py src/main/java/com/selbevia/housekg/R.java
  find src/main/res src/main/assets -type f -exec md5sum {} + 2>/dev/null || true) | md5sum)
[ "$(cat $out/stamp 2>/dev/null)" = "$stamp" ] && exit 0         # inputs unchanged since the last run
rm -rf $out/aar $out/r.new $out/assets $out/jetified
mkdir -p $out/aar $out/r.new $out/assets $out/jetified target/classes target/test-classes
[ -d src/main/assets ] && cp -r src/main/assets/. $out/assets/
unz() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else local z; z=$(realpath "$1"); (cd "$2" && jar xf "$z"); fi; }

dirs=() scopes=() jet=()
for c in $(grep -oE '[^ ]+:aar:[^ ]+' $out/deps.txt); do      # g:a:aar[:classifier]:v:scope, in tree order
  IFS=: read -ra p <<< "$c"; g=${p[0]} a=${p[1]} v=${p[-2]}
  f=$repo/${g//.//}/$a/$v/$a-$v.aar d=$out/aar/$g.$a
  unz "$f" "$d"; [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$d/classes"
  if [[ $g != androidx.* ]] && grep -rqas 'android/support/' "$d/classes"; then jet+=("$f" "$out/jetified/$g.$a.aar"); fi
  dirs+=("$d") scopes+=("${p[-1]}")
done
if [ ${#jet[@]} -gt 0 ]; then                                      # support-library AARs -> AndroidX
  java -cp "$jcp" tools/Jetify.java "${jet[@]}"
  for j in $out/jetified/*.aar; do d=$out/aar/$(basename "$j" .aar); rm -rf "$d"; unz "$j" "$d"; unz "$d/classes.jar" "$d/classes"; done
fi

res=() pkgs=() manifests=()
for i in "${!dirs[@]}"; do
  d=${dirs[$i]}; to=target/classes; [ "${scopes[$i]}" = test ] && to=target/test-classes
  [ $to = target/classes ] && manifests+=("$d/AndroidManifest.xml")
  [ -d "$d/classes" ] && cp -rp "$d/classes/." $to/   # -p: keep old timestamps for javac's stale check
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" $to; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 lacks three aapt 2 features these AARs use: <id name=""/>, a format on an android: attr in a
    # <declare-styleable>, and an @id/ reference before its @+id/ in a layout. Rewrite them to aapt 1 syntax.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g;
      s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
  [ -d "$d/assets" ] && cp -rn "$d/assets/." $out/assets/
done
app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
java -cp "$jcp" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml --out $out/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${manifests[*]}")" --placeholder applicationId=$app --remove-tools-declarations
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app" | sort -u | paste -sd:)
# The R rule: a first run tells which resources exist; tools/pins.py pins those that R.java names to its
# values (public.xml, ids.xml); the second run uses the pins. The committed R.java stays the app's R.
rm -rf $out/pins; mkdir -p $out/pins/values; rjava=src/main/java/${app//.//}/R.java
python3 tools/pins.py $rjava $out/pins/values
aapt package -f --auto-add-overlay --no-crunch -M $out/AndroidManifest.xml -I $fw -S $out/pins -S src/main/res "${res[@]}" -F $out/unpinned.ap_
aapt dump resources $out/unpinned.ap_ > $out/unpinned.txt
python3 tools/pins.py $rjava $out/pins/values $out/unpinned.txt
aapt package -f -m --auto-add-overlay --no-crunch -M $out/AndroidManifest.xml -I $fw \
  -S $out/pins -S src/main/res "${res[@]}" -A $out/assets -J $out/r.new -F $out/resources.ap_ ${extra:+--extra-packages "$extra"}
rm $out/r.new/${app//.//}/R.java
diff -rq $out/r.new $out/r >/dev/null 2>&1 || { rm -rf $out/r; mv $out/r.new $out/r; }  # keep unchanged R
rm -rf $out/r.new                                                                     # sources untouched

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/$out/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=$app
EOP
echo "$stamp" > $out/stamp
