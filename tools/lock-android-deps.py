#!/usr/bin/env python3
"""Flatten the Android dependency graph into an explicit Maven dependency list.

Why: AndroidX/Material POMs are written for Gradle.  Read by Maven they
  * name AARs without <type>aar</type> (Maven then asks for a .jar that does not exist),
  * pin siblings with strict ranges such as [1.7.8] that Maven reports as conflicts,
  * point at Kotlin-multiplatform "root" modules whose real code is in <name>-android / <name>-jvm.
So Maven cannot resolve them transitively.  This tool resolves the graph itself the way
Gradle would (highest version wins, AAR/jar decided by each POM's <packaging>, KMP roots
replaced by their -android/-jvm variant) and writes a parent POM whose <dependencies> list every
artifact explicitly with the right <type> and an exclusion of everything transitive.

POMs are fetched with Maven itself (mvn dependency:resolve on a throw-away POM), so the same
repository/settings as the build are used.

usage: tools/lock-android-deps.py android-deps.txt android-deps-lock.xml [-Dmaven.repo.local=...]
android-deps.txt: one groupId:artifactId:version per line ('#' comments); the roots.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

ARGS = sys.argv[1:]
ROOTS_FILE, OUT_FILE = ARGS[0], ARGS[1]
MVN_EXTRA = ARGS[2:]
REPO = os.path.expanduser('~/.m2/repository')
for a in MVN_EXTRA:
    if a.startswith('-Dmaven.repo.local='):
        REPO = a.split('=', 1)[1]

SKIP = {  # Gradle-only metadata artifacts that Maven consumers must not put on a class path
    'org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-test-common',
    'org.jetbrains.kotlin:kotlin-test-annotations-common',
    # pre-AndroidX support libraries named by older AARs' POMs (picasso, dm7): AndroidX replaces them (Jetifier's job in Gradle)
    'com.android.support:support-annotations', 'com.android.support:exifinterface',
    'com.android.support:support-compat', 'com.android.support:support-core-ui', 'com.android.support:support-core-utils',
    'com.android.support:support-fragment', 'com.android.support:support-media-compat', 'com.android.support:support-v4',
}

# ---------------------------------------------------------------- versions
def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            q = p.lower()
            rank = {'alpha': -4, 'a': -4, 'beta': -3, 'b': -3, 'rc': -2, 'cr': -2, 'snapshot': -5}.get(
                re.sub(r'\d+$', '', q), -1)
            num = re.search(r'(\d+)$', q)
            out.append((0, rank, int(num.group(1)) if num else 0))
    # release (no qualifier) sorts after pre-releases of same numbers
    out.append((1, 0, 0))
    return out

def pick(v):
    """Version requirement -> one concrete version (lower bound of a range)."""
    v = v.strip()
    if v and v[0] in '[(':
        inner = v[1:-1].split(',')
        lo = inner[0].strip()
        return lo if lo else inner[-1].strip()
    return v

# ---------------------------------------------------------------- POM access
def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')

UNFETCHABLE = set()

def run_mvn_get(gavs):
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>lock</groupId><artifactId>lock</artifactId><version>0</version>'
                    f'<dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-B', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'] + MVN_EXTRA,
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    return r.returncode, r.stdout

def fetch(gavs):
    """Download the POMs (and their parents/BOMs) with Maven; remember the ones not served."""
    todo = sorted(set(gavs) - UNFETCHABLE)
    while todo:
        print(f'  fetching {len(todo)} POM(s) with mvn ...', file=sys.stderr)
        rc, out = run_mvn_get(todo)
        if rc == 0:
            return
        culprits = set()
        for g, a, v in re.findall(r'([\w.\-]+):([\w.\-]+):pom:([\w.\-]+)', out):
            if not os.path.exists(pom_path(g, a, v)):
                culprits.add((g, a, v))
        if not culprits:              # cannot tell which one: try one by one
            for gav in todo:
                if run_mvn_get([gav])[0] != 0:
                    culprits.add(gav)
        UNFETCHABLE.update(culprits)
        todo = [x for x in todo if x not in culprits and not os.path.exists(pom_path(*x))]

def served_versions(g, a):
    d = os.path.join(REPO, *g.split('.'), a)
    if not any(f.startswith('maven-metadata') for f in (os.listdir(d) if os.path.isdir(d) else [])):
        subprocess.run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={g}:{a}:RELEASE:pom',
                        '-Dtransitive=false'] + MVN_EXTRA, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    vs = set()
    if os.path.isdir(d):
        for fn in os.listdir(d):
            if fn.startswith('maven-metadata') and fn.endswith('.xml'):
                vs.update(re.findall(r'<version>([^<]+)</version>', open(os.path.join(d, fn)).read()))
    return sorted(vs, key=vkey)

_raw = {}
def raw(g, a, v):
    key = (g, a, v)
    if key not in _raw:
        p = pom_path(g, a, v)
        if not os.path.exists(p):
            fetch([key])
        if not os.path.exists(p):
            raise FileNotFoundError(p)
        root = ET.parse(p).getroot()
        for el in root.iter():          # drop namespaces
            if '}' in el.tag:
                el.tag = el.tag.split('}', 1)[1]
        _raw[key] = root
    return _raw[key]

def txt(el, path, default=None):
    x = el.find(path)
    return x.text.strip() if x is not None and x.text else default

_eff = {}
def effective(g, a, v):
    """(packaging, properties, depMgmt{(g,a,type)->(v,excl)}, deps[]) with parents and BOM imports."""
    key = (g, a, v)
    if key in _eff:
        return _eff[key]
    root = raw(g, a, v)
    props, mgmt = {}, {}
    par = root.find('parent')
    if par is not None:
        pg, pa, pv = txt(par, 'groupId'), txt(par, 'artifactId'), txt(par, 'version')
        _, pprops, pmgmt, _ = effective(pg, pa, pv)
        props.update(pprops); mgmt.update(pmgmt)
    props.update({'project.groupId': g, 'project.artifactId': a, 'project.version': v,
                  'pom.version': v, 'version': v, 'groupId': g})
    if par is not None:
        props['project.parent.version'] = txt(par, 'version')
        props['project.parent.groupId'] = txt(par, 'groupId')
    pe = root.find('properties')
    if pe is not None:
        for p in pe:
            props[p.tag] = (p.text or '').strip()

    def interp(s):
        if s is None:
            return None
        for _ in range(10):
            n = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
            if n == s:
                break
            s = n
        return s

    def read_deps(parent_el):
        out = []
        if parent_el is None:
            return out
        for d in parent_el.findall('dependency'):
            out.append(dict(
                g=interp(txt(d, 'groupId')), a=interp(txt(d, 'artifactId')), v=interp(txt(d, 'version')),
                type=interp(txt(d, 'type', 'jar')), classifier=interp(txt(d, 'classifier')),
                scope=interp(txt(d, 'scope', '')), optional=interp(txt(d, 'optional', 'false')) == 'true',
                excl={(interp(txt(e, 'groupId')), interp(txt(e, 'artifactId')))
                      for e in d.findall('exclusions/exclusion')}))
        return out

    for d in read_deps(root.find('dependencyManagement/dependencies')):
        if d['scope'] == 'import' and d['type'] == 'pom':
            _, _, bm, _ = effective(d['g'], d['a'], pick(d['v']))
            for k, val in bm.items():
                mgmt.setdefault(k, val)
        else:
            mgmt[(d['g'], d['a'])] = (d['v'], d['excl'])
    deps = read_deps(root.find('dependencies'))
    for d in deps:
        if not d['v'] and (d['g'], d['a']) in mgmt:
            d['v'] = mgmt[(d['g'], d['a'])][0]
    res = (txt(root, 'packaging', 'jar'), props, mgmt, deps)
    _eff[key] = res
    return res

def is_gradle_pom(g, a, v):
    with open(pom_path(g, a, v)) as f:
        return 'published-with-gradle-metadata' in f.read()

def own_constraints(g, a, v):
    """<dependencyManagement> written into a Gradle-published POM = Gradle's version constraints."""
    root = raw(g, a, v)
    out = []
    for d in root.findall('dependencyManagement/dependencies/dependency'):
        if txt(d, 'scope') == 'import' or not txt(d, 'version'):
            continue
        out.append((txt(d, 'groupId'), txt(d, 'artifactId'), pick(txt(d, 'version'))))
    return out

def kmp_variant(g, a, v, pk, deps, missing):
    """A Kotlin-multiplatform root module -> the dependency on its Android/JVM variant, else None.
    androidx roots name the variant in their POM; other Gradle-published roots (koin, stately,
    ...) don't, so we look for <a>-android / <a>-jvm of the same version in the repository."""
    for suffix in ('-android', '-jvm', '-androidjvm'):
        for d in deps:
            if d['g'] == g and d['a'] == a + suffix:
                return d
    if pk == 'aar' or not is_gradle_pom(g, a, v):
        return None
    for suffix in ('-android', '-jvm'):
        cand = (g, a + suffix, v)
        if os.path.exists(pom_path(*cand)):
            return dict(g=g, a=a + suffix, v=v, type='jar', classifier=None, scope='compile',
                        optional=False, excl=set())
        if cand not in UNFETCHABLE:
            missing.add(cand)
            return 'unknown'
    return None

# ---------------------------------------------------------------- resolution
def resolve(roots):
    selected = {}          # (g,a) -> version   (highest requested wins, as in Gradle)
    for g, a, v in roots:
        selected[(g, a)] = max(selected.get((g, a), v), v, key=vkey)
    while True:
        before = dict(selected)
        missing, kind, order, seen, reached = set(), {}, [], set(), set()
        queue = [((g, a), frozenset()) for g, a, _ in roots]
        while queue:
            ga, excl = queue.pop(0)
            if (ga, excl) in seen:
                continue
            seen.add((ga, excl))
            reached.add(ga)
            v = selected[ga]
            if not os.path.exists(pom_path(ga[0], ga[1], v)):
                if (ga[0], ga[1], v) not in UNFETCHABLE:
                    missing.add((ga[0], ga[1], v))
                continue
            pk, _, _, deps = effective(ga[0], ga[1], v)
            var = kmp_variant(ga[0], ga[1], v, pk, deps, missing)
            if var == 'unknown':
                continue
            if var is not None:
                kind[ga] = 'kmp-root'
                deps = [var]
            else:
                kind[ga] = pk
            if ga not in order:
                order.append(ga)
            for d in deps:
                if d['optional'] or d['scope'] not in ('', 'compile', 'runtime'):
                    continue
                if d['classifier'] or not d['v']:
                    continue
                dga = (d['g'], d['a'])
                if f'{dga[0]}:{dga[1]}' in SKIP:
                    continue
                if dga in excl or (dga[0], '*') in excl or ('*', '*') in excl:
                    continue
                want = pick(d['v'])
                selected[dga] = max(selected.get(dga, want), want, key=vkey)
                queue.append((dga, excl | frozenset(d['excl'])))
        if missing:
            fetch(missing)
            continue
        # Gradle constraints (a module's <dependencyManagement>) and KMP root/variant alignment
        used = {ga: selected[ga] for ga in order}
        for ga, v in used.items():
            if is_gradle_pom(ga[0], ga[1], v):
                for cg, ca, cv in own_constraints(ga[0], ga[1], v):
                    if (cg, ca) in selected and vkey(cv) > vkey(selected[(cg, ca)]):
                        selected[(cg, ca)] = cv
        for (g, a) in list(selected):
            for suffix in ('-android', '-jvm'):
                vv = selected.get((g, a + suffix))
                if vv and vkey(vv) > vkey(selected[(g, a)]):
                    selected[(g, a)] = vv
        if selected == before:
            bad = [(ga, v) for ga, v in selected.items() if ga in reached and (ga[0], ga[1], v) in UNFETCHABLE]
            if bad:
                for (g, a), v in bad:
                    print(f'ERROR: {g}:{a}:{v} is not served by the repository; served versions: '
                          f'{" ".join(served_versions(g, a)) or "(none listed)"}', file=sys.stderr)
                print('Pick root versions whose whole graph is served (see above) and run again.', file=sys.stderr)
                sys.exit(1)
            return [(ga, selected[ga], kind[ga]) for ga in order]

def main():
    roots = []
    for line in open(ROOTS_FILE):
        line = line.split('#', 1)[0].strip()
        if line:
            g, a, v = line.split(':')[:3]
            roots.append((g, a, v))
    result = resolve(roots)
    lines = []
    for (g, a), v, pk in sorted(result):
        if pk in ('kmp-root', 'pom'):
            continue
        typ = 'aar' if pk == 'aar' else 'jar'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     + (f'<type>{typ}</type>' if typ != 'jar' else '') + '<exclusions><exclusion><groupId>*</groupId>'
                     '<artifactId>*</artifactId></exclusion></exclusions></dependency>')
    n_aar = sum(1 for l in lines if '<type>aar' in l)
    with open(OUT_FILE, 'w') as f:
        f.write(f'''<?xml version="1.0" encoding="UTF-8"?>
<!-- GENERATED by tools/lock-android-deps.py from {os.path.basename(ROOTS_FILE)}: do not edit by hand.
     {len(lines)} artifacts ({n_aar} AARs), every one explicit and without transitive dependencies. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.build</groupId>
  <artifactId>android-deps-lock</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
''' + '\n'.join(lines) + '''
  </dependencies>
</project>
''')
    print(f'wrote {OUT_FILE}: {len(lines)} artifacts, {n_aar} AARs', file=sys.stderr)

main()
