#!/usr/bin/env python3
"""Build step run by Maven (generate-sources) from the project root.

Unpacks the AARs that Maven copied to target/aar/{main,test} (their jars into target/classes or
target/test-classes), compiles the app's and the AARs' resources with Debian's aapt v1 into
target/resources.ap_ and target/generated-sources/r, and writes Robolectric's
com/android/tools/test_config.properties into target/test-classes.
"""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
T = os.path.abspath('target')
APK, GEN = T + '/resources.ap_', T + '/generated-sources/r'


def unpack(scope, classes, skip=()):
    """Unzip each AAR into target/aars/<scope>/<name> and its jars into `classes`; done again only
    when the set of AARs changes, and then `classes` is emptied so that no stale class stays."""
    aars = [a for a in sorted(glob.glob(f'{T}/aar/{scope}/*.aar')) if os.path.basename(a) not in skip]
    out, stamp = f'{T}/aars/{scope}', f'{classes}/.aars'
    names = '\n'.join(os.path.basename(a) for a in aars)
    if os.path.exists(stamp) and open(stamp).read() == names:
        return sorted(glob.glob(out + '/*/'))
    shutil.rmtree(out, ignore_errors=True)
    shutil.rmtree(classes, ignore_errors=True)
    os.makedirs(classes)
    for aar in aars:
        d = out + '/' + os.path.basename(aar)[:-4]
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
            zipfile.ZipFile(jar).extractall(classes)
        for f in glob.glob(d + '/res/values*/*.xml'):
            fix_values(f)
    with open(stamp, 'w') as f:
        f.write(names)
    return sorted(glob.glob(out + '/*/'))


def fix_values(path):
    """aapt v1 reads neither <id name=".."/> nor a format on an android: attr of a styleable."""
    text = open(path, encoding='utf-8').read()
    new = re.sub(r'<id(\s[^>]*?)/>', r'<item type="id"\1/>', text)
    new = re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                 lambda m: re.sub(r'\sformat="[^"]*"', '', m.group(0)), new)
    if new != text:
        open(path, 'w', encoding='utf-8').write(new)


def newest(paths):
    times = [0]
    for p in paths:
        if os.path.isfile(p):
            times.append(os.path.getmtime(p))
        for root, dirs, files in os.walk(p):
            times += [os.path.getmtime(os.path.join(root, f)) for f in dirs + files + ['.']]
    return max(times)


def stage_app(res, out):
    """Copy the app's res to `out`, res/navigation* moved to res/xml* (aapt v1 has no navigation
    type); returns the navigation graph names and the ids made with @+id/."""
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    graphs, ids = [], set()
    for d in glob.glob(out + '/navigation*'):
        graphs += [f[:-4] for f in os.listdir(d)]
        shutil.copytree(d, d.replace('/navigation', '/xml'), dirs_exist_ok=True)
        shutil.rmtree(d)
    for f in glob.glob(out + '/*/*.xml'):
        text = open(f, encoding='utf-8').read()
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if '@navigation/' in text:
            open(f, 'w', encoding='utf-8').write(text.replace('@navigation/', '@xml/'))
    return graphs, ids


def main():
    aars = unpack('main', T + '/classes')
    unpack('test', T + '/test-classes', os.listdir(T + '/aar/main'))
    package = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
    r_java = f'{GEN}/{package.replace(".", "/")}/R.java'
    inputs = ['src/main/res', 'src/main/assets', MANIFEST, __file__, T + '/classes/.aars']
    if os.path.exists(r_java) and os.path.exists(APK) and os.path.getmtime(APK) > newest(inputs):
        print('resources up to date')
    else:
        graphs, ids = stage_app('src/main/res', T + '/res/app')
        packages, res_dirs = [], []
        for d in aars:
            r_txt = open(d + 'R.txt').read() if os.path.exists(d + 'R.txt') else ''
            ids.update(re.findall(r'^int id (\w+) ', r_txt, re.M))
            if r_txt.strip():
                pkg = re.search(r'package="([^"]+)"', open(d + 'AndroidManifest.xml').read()).group(1)
                if pkg != package and pkg not in packages:
                    packages.append(pkg)
            if glob.glob(d + 'res/*'):
                res_dirs.append(d + 'res')
        os.makedirs(T + '/res/ids/values', exist_ok=True)
        with open(T + '/res/ids/values/ids.xml', 'w') as f:
            f.write('<resources>\n%s</resources>\n' % ''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)))
        assets = T + '/assets'
        shutil.rmtree(assets, ignore_errors=True)
        for a in ['src/main/assets'] + [d + 'assets' for d in aars]:
            if os.path.isdir(a):
                shutil.copytree(a, assets, dirs_exist_ok=True)
        shutil.rmtree(GEN, ignore_errors=True)
        os.makedirs(GEN)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-S', T + '/res/app']
        for d in res_dirs + [T + '/res/ids']:
            cmd += ['-S', d]
        if os.path.isdir(assets):
            cmd += ['-A', assets]
        cmd += ['--extra-packages', ':'.join(packages), '-J', GEN, '-F', APK]
        subprocess.run(cmd, check=True)
        # give the navigation graphs back their R.navigation names (same ids as R.xml)
        if graphs:
            r = open(r_java).read()
            xml = re.search(r'public static final class xml \{(.*?)\n    \}', r, re.S).group(1)
            navs = [l for l in xml.splitlines() if re.search(r' int (%s)=' % '|'.join(graphs), l)]
            r = r[:r.rindex('}')] + '    public static final class navigation {\n%s\n    }\n}\n' % '\n'.join(navs)
            open(r_java, 'w').write(r)
    tools = T + '/test-classes/com/android/tools'
    os.makedirs(tools, exist_ok=True)
    with open(tools + '/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\nandroid_custom_package={package}\n')


main()
