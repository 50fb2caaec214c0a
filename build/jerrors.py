#!/usr/bin/env python3
"""Checks every Java file of src/main/java, the left-out ones too, against the Kotlin classes: Room's kapt
writes Java stubs of all Kotlin files (it stands errors in their bodies), and javac then compiles the Java
files with those stubs into a scratch folder. Lists the errors of the project's Java files (not of the
stubs). Usage:
  build/jerrors.py                counts per file
  build/jerrors.py PATTERN...     the errors whose line matches any PATTERN (a regex)
Saves the whole list in app/target/jerrors.txt."""
import collections, glob, os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
t = os.path.join(root, 'app', 'target')
cp = os.path.join(t, 'jerrors.cp')
subprocess.run(['mvn', '-B', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp, 'compile',
                '-Dsources.all=true'], cwd=root, capture_output=True, text=True)
srcs = [f for d in (os.path.join(t, 'src'), os.path.join(root, 'stubs'), os.path.join(t, 'generated-sources', 'r'),
                    os.path.join(t, 'kaptStubs', 'compile'))
        for f in glob.glob(d + '/**/*.java', recursive=True)]
out = tempfile.mkdtemp()
with open(os.path.join(out, 'srcs'), 'w') as f:
    f.write('\n'.join(srcs))
log = subprocess.run(['javac', '-proc:none', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-d', out,
                      '-cp', open(cp).read().strip(), '@' + os.path.join(out, 'srcs')],
                     capture_output=True, text=True).stderr
errs = ['%s:%s: %s%s' % (m.group(1), m.group(2), m.group(3), ''.join(' | ' + x.strip() for x in re.findall(
    r'^\s+(?:symbol|location|required|found|reason)\b.*$', m.group(4), re.M)))
        for m in re.finditer(r'^\S*/app/target/src/(\S+?\.java):(\d+): error: (.*)\n((?:(?!\S+:\d+: error).*\n)*)', log, re.M)]
open(os.path.join(t, 'jerrors.txt'), 'w').write('\n'.join(errs) + '\n')
pats = [re.compile(p) for p in sys.argv[1:]]
if pats:
    print('\n'.join(e for e in errs if any(p.search(e) for p in pats)))
else:
    c = collections.Counter(e.split(':', 1)[0] for e in errs)
    print('%d errors in %d files' % (len(errs), len(c)))
    print('\n'.join('%4d %s' % (n, f) for f, n in c.most_common()))
