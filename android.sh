#!/usr/bin/env bash
# Run by Maven (initialize): fetches the androidx and Cordova libraries that Capacitor's Android
# library needs, unpacks their classes, and compiles the app's resources with Debian's aapt into
# target/app.apk, which Robolectric reads (src/test/resources/.../test_config.properties).
set -euo pipefail
shopt -s nullglob
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
LIBS="androidx.activity:activity:1.9.2 androidx.annotation:annotation-experimental:1.4.1
androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0
androidx.arch.core:core-runtime:2.2.0 androidx.coordinatorlayout:coordinatorlayout:1.2.0
androidx.core:core:1.15.0 androidx.core:core-ktx:1.15.0 androidx.cursoradapter:cursoradapter:1.0.0
androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0 androidx.fragment:fragment:1.8.4
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.6.2
androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2
androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.2.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
androidx.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1
androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar
androidx.collection:collection-jvm:1.4.2:jar androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.lifecycle:lifecycle-common:2.6.2:jar androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar"

# Gradle's POMs name AARs without a type and with strict ranges, so each library is taken alone.
mkdir -p $T/lib $T/classes $T/test-classes $T/gen $T/assets
{
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>"
  for l in $LIBS; do
    IFS=: read -r g a v t <<< "$l"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo "</dependencies></project>"
} > $T/lib/pom.xml
mvn -q -f $T/lib/pom.xml dependency:copy-dependencies -DoutputDirectory=. -Dmdep.prependGroupId

# Classes of each library into target/classes (Robolectric's own AARs into target/test-classes);
# each AAR's res, with the two rewrites that Debian's aapt (v1, API 29 framework) needs.
RES=(-S src/main/res -S $CAP/res) PKGS=com.getcapacitor.android
unpack() { unzip -qo "$1" -d "$2"; }
for f in $T/lib/*.jar; do unpack $f $T/classes; done
for f in $T/lib/*.aar $T/test-lib/*.aar; do
  d=${f%.aar}; unpack $f $d
  out=$T/classes; [[ $f == $T/test-lib/* ]] && out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do unpack $j $out; done
  [ -d $d/res ] || continue
  sed -i -E 's/<id name=/<item type="id" name=/; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $d/res/values/values.xml 2>/dev/null || true
  RES+=(-S $d/res) PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -J $T/gen -F $T/app.apk
# R.java stays as the project gives it; aapt's copy of it is dropped.
rm $T/gen/cn/evrara/app/R.java
