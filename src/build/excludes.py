#!/usr/bin/env python3
"""Finds the files of src/main/java that do not compile yet and writes them into the pom's exclusion
list (between the EXCLUDES markers); prints the README's "Not in the build" rows.

Run `mvn -q process-sources` first (it makes R, unpacks the AARs and compiles the Kotlin step), then
`python3 src/build/excludes.py`. Javac runs over every file; the files it reports are left out and
it runs again, until what is left compiles. A folder whose files are all left out is one pattern.
Other-version copies are left out whole.
"""
import collections, os, re, subprocess, sys, tempfile

root = os.path.abspath(os.path.join(os.path.dirname(__file__), '../..'))
os.chdir(root)
SRC = 'src/main/java/'
OLD = ('org/apache/android/xmpp/', 'com/dorneren/')
OLD_COPIES = ('com/solrivia/service/CommunityService.java', 'com/solrivia/provider/CommunityProvider.java',
              'com/solrivia/comm/push/gcm/GcmIntentService.java',
              'com/solrivia/jonglasoundcandy/factory/fill/parameters/',
              'com/solrivia/jonglasoundcandy/factory/fill/factory/',
              'com/solrivia/jonglasoundcandy/factory/nibble/factory/',
              'com/solrivia/jonglasoundcandy/factory/nibble/streams/')
UNCALLED = ('app/crash/', 'app/transport/', 'app/customtabs/SessionIntent.java', 'scene/',
            'com/solrivia/jonglasoundcandy/factory/SolriviaSoundCandyProcessingTimeRanking.java')
SOUND = ('com/solrivia/jonglasoundcandy/', 'app/audio/', 'app/player/', 'app/sound/', 'audio/')


def files(top, ext):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs if f.endswith(ext))


def classpath():
    out = tempfile.mktemp()
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.includeScope=provided',
                    '-Dmdep.outputFile=' + out], check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip() + ':target/classes'


def reason(path):
    if path.startswith(OLD):
        return 'older app version (other-version copy)'
    if path.startswith(OLD_COPIES):
        return 'older copy of a main-version class'
    if path.startswith(UNCALLED):
        return 'nothing calls it and it is no screen, command or handler; it needs more than small mends'
    if path.startswith(SOUND):
        return 'sound engine'
    return 'main version: compiles only as a whole'


def main():
    cp = classpath()
    others = files('target/generated-sources/r', '.java') + files('stubs', '.java')
    every = files(SRC, '.java')
    # other-version copies stay out whole (one copy of each class is built); Manifest.java stays in
    current = [f for f in every if not f[len(SRC):].startswith(OLD + OLD_COPIES)
               or f.endswith('org/apache/android/xmpp/Manifest.java')]
    missing = collections.defaultdict(set)
    first = True
    with tempfile.TemporaryDirectory() as out:
        while True:
            with open(out + '/args', 'w') as f:
                f.write('\n'.join(current + others))
            r = subprocess.run(['javac', '-proc:none', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                                '-d', out + '/classes', '-cp', cp, '@' + out + '/args'], capture_output=True, text=True)
            bad = set(re.findall(r'^(' + SRC + r'\S+?\.java):\d+: error', r.stderr, re.M))
            if first:
                for path, name in re.findall(r'^(' + SRC + r'\S+?\.java):\d+: error: (?:cannot find symbol|package \S+ does not exist)\n'
                                             r'import (?:static )?([\w.]+);', r.stderr, re.M):
                    missing[path].add(name)
                own_errors = bad
                first = False
            if not bad:
                if r.returncode:
                    sys.exit(r.stderr)
                break
            current = [f for f in current if f not in bad]
    left_out = [f[len(SRC):] for f in every if f not in set(current)]
    patterns = []
    by_dir = collections.defaultdict(list)
    for f in left_out:
        by_dir[os.path.dirname(f)].append(f)
    for d, fs in sorted(by_dir.items()):
        if len(fs) == len([f for f in every if os.path.dirname(f[len(SRC):]) == d]) and len(fs) > 1:
            patterns.append((d + '/*.java', fs))
        else:
            patterns.extend((f, [f]) for f in fs)
    pom = open('pom.xml').read()
    body = ''.join('            <exclude>%s</exclude>\n' % p for p, _ in patterns)
    pom = re.sub(r'(<!-- EXCLUDES -->\n).*?(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    for p, fs in patterns:
        names = sorted({n for f in fs for n in missing[SRC + f]})
        if fs[0].startswith(OLD + OLD_COPIES):
            why = 'one copy of each class is built'
        elif names:
            why = 'needs ' + ', '.join(names[:4]) + (', ...' if len(names) > 4 else '')
        elif any(SRC + f in own_errors for f in fs):
            why = 'javac errors of its own (missing members, wrong overrides)'
        else:
            why = 'uses files that are left out'
        print('| `%s` | %s; %s |' % (p, reason(fs[0]), why))
    print('%d of %d files left out' % (len(left_out), len(every)), file=sys.stderr)


main()
