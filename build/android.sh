#!/bin/bash
# Android build steps Maven has no plugin for: prepares the unpacked aars, puts their classes on the
# classpath, and runs aapt to make R (the app's and each library's) and the resources apk that
# Robolectric loads.
set -e
FRAMEWORK=$1
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
roots() { find $AARS -name AndroidManifest.xml -printf '%h\n' | sort; }

if [ ! -f $AARS/.prepared ] || [ pom.xml -nt $AARS/.prepared ]; then
    for f in $(find $T/aar-files -name '*.aar'); do
        d=$AARS/${f#$T/aar-files/}; d=${d%.aar}
        mkdir -p $d && unzip -o -q $f -d $d
    done
    CP=$(ls $T/build-tools/*.jar | tr '\n' ':')
    for d in $(roots); do
        if unzip -p $d/classes.jar | grep -aq 'android/support/annotation/'; then  # old support-library names
            java -cp "$CP" build/Jetify.java $d/classes.jar $d/classes-x.jar
            mv $d/classes-x.jar $d/classes.jar
            [ -d $d/res ] && grep -rl 'android\.support\.v7\.widget\.' $d/res \
                | xargs -r sed -i 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g;s/android\.support\.v7\.widget\.AppCompat/androidx.appcompat.widget.AppCompat/g'
        fi
        # android:lStar is API 31, unknown to the framework aapt links against
        [ -d $d/res ] && grep -rl 'name="android:lStar"' $d/res \
            | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g'
        # aapt reads ids declared as <item type="id">
        [ -d $d/res ] && grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
        # aapt reads an id only after it is declared, and knows no barrierMargin (ConstraintLayout 2)
        [ -d $d/res ] && find $d/res -path '*/layout*/*.xml' | xargs -r sed -i 's/"@id\//"@+id\//g;/barrierMargin=/d'
        mkdir -p $T/classes
        unzip -o -q $d/classes.jar -d $T/classes
        for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d $T/classes; done
    done
    touch $AARS/.prepared
fi

RES="-S src/main/res -S stubs/res"
PACKAGES=""
for d in $(roots); do
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
        RES="$RES -S $d/res"
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I "$FRAMEWORK" \
    --extra-packages "${PACKAGES#:}" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valnerix.youtube
PROPS
