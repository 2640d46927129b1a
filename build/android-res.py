#!/usr/bin/env python3
"""Android part of the Maven build (phase generate-sources); called as: android-res.py <target dir>.

There is no Android SDK here, so this does what the Android Gradle plugin would do, for Robolectric:
1. unpacks each AAR copied by maven-dependency-plugin: classes.jar and libs/*.jar into target/classes
   (test-only AARs into target/test-classes), res/ and the manifest into target/aar/x/<name>;
2. filters the AARs' values XML for aapt v1: `<id name="x"/>` -> `<item type="id" name="x"/>`, and drops
   `<attr name="android:lStar"/>` (API 31; the framework-res.apk here is older);
3. merges the library manifests into src/main/AndroidManifest.xml (target/android/AndroidManifest.xml;
   test/AndroidManifest.xml also holds the test AARs' activities);
4. runs aapt: R.java of the app and of every library package with resources, and resources.ap_;
   androidx.core's R gets back ColorStateListItem_android_lStar (same index as its own lStar attribute);
5. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target')
APP_MANIFEST = 'src/main/AndroidManifest.xml'
APP_RES = 'src/main/res'
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'  # Debian package android-framework-res
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)
NAME, NODE = '{%s}name' % ANDROID, '{%s}node' % TOOLS

AAR_DIR = os.path.join(TARGET, 'aar')          # main/ and all/ are filled by maven-dependency-plugin
OUT = os.path.join(TARGET, 'android')
GEN_MAIN = os.path.join(TARGET, 'generated-sources', 'aapt')
GEN_TEST = os.path.join(TARGET, 'generated-test-sources', 'aapt')


def unpack(aar, classes_dir):
    """Unpacks one AAR (once per AAR file); returns (package, res dir or None, manifest path)."""
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(AAR_DIR, 'x', name)
    stamp = os.path.join(dest, '.unpacked')
    if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry.startswith('res/') or entry in ('AndroidManifest.xml', 'R.txt'):
                    z.extract(entry, dest)
                elif entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    extract_jar(z.read(entry), classes_dir)
        filter_values(os.path.join(dest, 'res'))
        open(stamp, 'w').close()
    manifest = os.path.join(dest, 'AndroidManifest.xml')
    package = ET.parse(manifest).getroot().get('package')
    has_r = os.path.exists(os.path.join(dest, 'R.txt')) and os.path.getsize(os.path.join(dest, 'R.txt')) > 0
    res = os.path.join(dest, 'res')
    return package if has_r else None, res if os.path.isdir(res) else None, manifest


def extract_jar(data, classes_dir):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('/'):
                continue
            path = os.path.join(classes_dir, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            mode = 'ab' if entry.startswith('META-INF/services/') else 'wb'  # service lists add up
            with open(path, mode) as f:
                f.write(jar.read(entry))


def filter_values(res):
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        if not d.startswith('values'):
            continue
        for fn in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, fn)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'[ \t]*<attr name="android:lStar"\s*/>\n?', '', new)
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def merge_manifests(app_manifest, lib_manifests, out):
    """A small manifest merger: library elements are added by tag and android:name; an element that is
    already there gets the library's missing attributes and children (InitializationProvider's meta-data);
    tools:node="remove" removes it. ${applicationId} is the app's package. tools:* attributes are dropped, and
    so are the attributes of the libraries' <application> (androidx.core's appComponentFactory)."""
    root = ET.parse(app_manifest).getroot()
    package = root.get('package')
    app = root.find('application')
    for lib in lib_manifests:
        with open(lib, encoding='utf-8') as f:
            lib_root = ET.fromstring(f.read().replace('${applicationId}', package))
        for child in lib_root:
            if child.tag == 'application':
                for comp in child:
                    merge_into(app, comp)
            elif child.tag != 'uses-sdk':
                merge_into(root, child, before=app)
    for el in root.iter():
        for attr in [a for a in el.attrib if a.startswith('{%s}' % TOOLS)]:
            del el.attrib[attr]
    ET.indent(root, '    ')
    ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
    return package


def merge_into(parent, el, before=None):
    same = [c for c in parent if c.tag == el.tag and c.get(NAME) == el.get(NAME)
            and (el.get(NAME) is not None or el.tag == 'queries')]
    if el.get(NODE) == 'remove':
        for c in same:
            parent.remove(c)
    elif same:
        for k, v in el.attrib.items():
            same[0].attrib.setdefault(k, v)
        for sub in el:
            merge_into(same[0], sub)
    elif before is not None and before in list(parent):
        parent.insert(list(parent).index(before), el)
    else:
        parent.append(el)


def add_lstar_index(gen):
    """aapt could not see android:lStar: give ColorStateListItem_android_lStar the index of app lStar."""
    for dirpath, _, files in os.walk(gen):
        if 'R.java' not in files:
            continue
        path = os.path.join(dirpath, 'R.java')
        with open(path, encoding='utf-8') as f:
            text = f.read()
        m = re.search(r'public static final int ColorStateListItem_lStar\s*=\s*(\d+);', text)
        if m and 'ColorStateListItem_android_lStar' not in text:
            text = text.replace(m.group(0), m.group(0) +
                                '\n        public static final int ColorStateListItem_android_lStar = %s;' % m.group(1))
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)


def package_dir(gen, package):
    return os.path.join(gen, *package.split('.'))


def main():
    aars = lambda d: sorted(os.path.join(AAR_DIR, d, f) for f in os.listdir(os.path.join(AAR_DIR, d)) if f.endswith('.aar'))
    main_aars = aars('main')
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in aars('all') if os.path.basename(a) not in main_names]

    main_libs = [unpack(a, os.path.join(TARGET, 'classes')) for a in main_aars]
    test_libs = [unpack(a, os.path.join(TARGET, 'test-classes')) for a in test_aars]

    os.makedirs(OUT, exist_ok=True)
    merged = os.path.join(OUT, 'AndroidManifest.xml')
    # Robolectric takes the activity list from the resource package, so aapt packages the test manifest
    # (it must be named AndroidManifest.xml).
    os.makedirs(os.path.join(OUT, 'test'), exist_ok=True)
    merged_test = os.path.join(OUT, 'test', 'AndroidManifest.xml')
    app_package = merge_manifests(APP_MANIFEST, [m for _, _, m in main_libs], merged)
    merge_manifests(APP_MANIFEST, [m for _, _, m in main_libs + test_libs], merged_test)

    # One resource table for the app, its libraries and the test libraries (the test activities' themes).
    main_packages = sorted({p for p, _, _ in main_libs if p and p != app_package})
    test_packages = sorted({p for p, _, _ in test_libs if p and p != app_package} - set(main_packages))
    apk = os.path.join(OUT, 'resources.ap_')
    for gen in (GEN_MAIN, GEN_TEST):
        shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(GEN_MAIN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged_test, '-I', FRAMEWORK_RES,
           '-J', GEN_MAIN, '-F', apk, '-S', APP_RES]
    for _, res, _ in main_libs + test_libs:
        if res:
            cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(main_packages + test_packages)]
    subprocess.run(cmd, check=True)
    for p in test_packages:  # the test libraries' R classes are compiled with the tests
        os.makedirs(package_dir(GEN_TEST, p))
        os.rename(os.path.join(package_dir(GEN_MAIN, p), 'R.java'), os.path.join(package_dir(GEN_TEST, p), 'R.java'))
    add_lstar_index(GEN_MAIN)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (merged_test, apk, app_package))


if __name__ == '__main__':
    main()
